/*
 * Keeps the boards a player sees in line with the world he is in. Joining shows every frame of
 * every board in his current world. Changing world first hides the boards of the world he left,
 * addressed by board name, and then shows those of the new world.
 */
package nl.quavovia.actionfoto.listeners;

import nl.quavovia.actionfoto.api.AFBoard;
import nl.quavovia.actionfoto.api.AFFrame;
import nl.quavovia.actionfoto.api.FrameAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Shows a player the boards of the world he is in: on join, and on changing world, after hiding those of
 * the world he left.
 */
public class PlayerListeners implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        showBoards(event.getPlayer());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        // event.getFrom is the world he left. Hiding those boards before showing the new ones
        // means no frame of the old world stays on his screen.
        for (String board : FrameAPI.getBoardsInWorld(event.getFrom()).keySet())
            FrameAPI.hidePlayer(board, event.getPlayer());
        showBoards(event.getPlayer());
    }

    private static void showBoards(Player player) {
        // Makes one showPlayer call per frame per board, so a board with two frames costs two
        // calls.
        for (AFBoard board : FrameAPI.getBoardsInWorld(player.getWorld()).values())
            for (AFFrame frame : board.getFrames())
                FrameAPI.showPlayer(board, frame, player);
    }
}
