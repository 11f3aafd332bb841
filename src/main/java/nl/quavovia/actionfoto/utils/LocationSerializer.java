/*
 * Turns a Location into an ordered map of six plain values that YAML can store, and turns that map
 * back into a Location. Both methods must use the same keys.
 */
package nl.quavovia.actionfoto.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A location as the values FrameAPI stores under a frame: world name, x, y, z, yaw and pitch.
 */
public class LocationSerializer {

    public static Map<String, Object> serialize(Location location) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The location must have a world, because a null world throws here.
        map.put("world", location.getWorld().getName());
        map.put("x", location.getX());
        map.put("y", location.getY());
        map.put("z", location.getZ());
        map.put("yaw", location.getYaw());
        map.put("pitch", location.getPitch());
        return map;
    }

    /**
     * The world is looked up by name, so it is null while that world is not loaded.
     */
    public static Location deserialize(Map<String, Object> map) {
        // Values are read through Number because YAML may give them back as Integer or Double, so
        // 10 and 10.0 both work. A missing key throws NullPointerException.
        return new Location(Bukkit.getWorld(String.valueOf(map.get("world"))),
                ((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(), ((Number) map.get("z")).doubleValue(),
                ((Number) map.get("yaw")).floatValue(), ((Number) map.get("pitch")).floatValue());
    }
}
