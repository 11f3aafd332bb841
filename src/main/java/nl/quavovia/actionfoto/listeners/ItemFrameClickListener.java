/*
 * Passes right-clicks on item frames to FrameAPI. A sneaking click ends the player's adding
 * session, and any other click hands over the frame's location so it can be added.
 */
package nl.quavovia.actionfoto.listeners;

import nl.quavovia.actionfoto.api.FrameAPI;

import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Adds frames to a board: a right-click on an item frame adds it, a sneaking one stops adding. Players
 * who are not adding frames are left alone by FrameAPI.
 */
public class ItemFrameClickListener implements Listener {

    @EventHandler
    public void onItemFrameClick(PlayerInteractEntityEvent event) {
        // Clicks on any other entity return at once and never reach FrameAPI.
        if (!(event.getRightClicked() instanceof ItemFrame))
            return;
        if (event.getPlayer().isSneaking())
            FrameAPI.addFrameDone(event.getPlayer());
        else
            FrameAPI.addFrame(event.getPlayer(), event.getRightClicked().getLocation());
    }
}
