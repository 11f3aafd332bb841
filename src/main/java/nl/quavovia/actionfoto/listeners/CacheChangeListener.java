/*
 * Receives the image cache's add and removal callbacks and logs the image URL when Main reports
 * debug is on. The images themselves are never read.
 */
package nl.quavovia.actionfoto.listeners;

import java.awt.Image;

import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.api.maps.WeakConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Listener of the image cache; it logs adds and removals when Debug is on.
 */
public class CacheChangeListener implements WeakConcurrentHashMap.Listener<String, Image> {

    @Override
    public void notifyOnAdd(String url, Image image) {
        // Debug is checked on every call, so switching it takes effect without registering the
        // listener again.
        if (Main.isDebugEnabled())
            Bukkit.getLogger().info("[ActionFoto] [DEBUG] Added " + url + " to the cache.");
    }

    @Override
    public void notifyOnRemoval(String url, Image image) {
        if (Main.isDebugEnabled())
            Bukkit.getLogger().info("[ActionFoto] [DEBUG] Removed " + url + " from the cache.");
    }
}
