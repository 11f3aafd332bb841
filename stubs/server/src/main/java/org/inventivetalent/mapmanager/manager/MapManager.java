// Stand-in for MapManager's manager: wraps images as maps and keeps, per player, which map each item frame
// shows him and which map he holds.
package org.inventivetalent.mapmanager.manager;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.inventivetalent.mapmanager.controller.MapController;
import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class MapManager {

    private final Map<UUID, Map<ItemFrame, MapController>> shownInFrames = new ConcurrentHashMap<>();
    private final Map<UUID, MapController> shownInHand = new ConcurrentHashMap<>();

    public MapWrapper wrapImage(BufferedImage image) {
        return new MapWrapper(this, image);
    }

    public Map<ItemFrame, MapController> getShownInFrames(Player player) {
        return shownInFrames.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
    }

    public MapController getShownInHand(Player player) {
        return shownInHand.get(player.getUniqueId());
    }

    public void setShownInHand(Player player, MapController map) {
        shownInHand.put(player.getUniqueId(), map);
    }
}
