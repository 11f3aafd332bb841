// Stand-in for MapManager's controller of a map: who views it, and showing it to a player in an item frame
// or in his hand. A player who stops viewing it no longer sees it in any frame.
package org.inventivetalent.mapmanager.controller;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.inventivetalent.mapmanager.manager.MapManager;

public class MapController {

    private final MapManager manager;
    private final BufferedImage image;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    public MapController(MapManager manager, BufferedImage image) {
        this.manager = manager;
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void addViewer(Player player) {
        viewers.add(player.getUniqueId());
    }

    public void removeViewer(Player player) {
        viewers.remove(player.getUniqueId());
        manager.getShownInFrames(player).values().removeIf(shown -> shown == this);
    }

    public boolean isViewing(Player player) {
        return viewers.contains(player.getUniqueId());
    }

    public void clearViewers() {
        for (Player player : Bukkit.getOnlinePlayers())
            if (isViewing(player))
                removeViewer(player);
        viewers.clear();
    }

    /**
     * The game client would get the map's pixels here; the stand-in has no client.
     */
    public void sendContent(Player player) {
    }

    public void showInFrame(Player player, ItemFrame frame, boolean force) {
        manager.getShownInFrames(player).put(frame, this);
    }

    public void clearFrame(Player player, ItemFrame frame) {
        manager.getShownInFrames(player).remove(frame, this);
    }

    public void showInHand(Player player, boolean force) {
        manager.setShownInHand(player, this);
    }
}
