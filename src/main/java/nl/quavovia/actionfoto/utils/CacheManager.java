/*
 * Caches images downloaded from URL strings, keyed by the URL text, in a map that takes its expiry
 * time and listener through the superclass constructor. getImageFromURL returns the stored entry
 * when the key is present, and otherwise reads the image over the network and stores it.
 */
package nl.quavovia.actionfoto.utils;

import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;

import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.api.maps.WeakConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class CacheManager extends WeakConcurrentHashMap<String, Image> {

    public CacheManager(JavaPlugin plugin, long expiryInMillis, Listener<String, Image> listener) {
        super(plugin, expiryInMillis, listener);
    }

    /**
     * A failed read is logged and returns null without storing anything, so the next call for the
     * same URL tries the download again.
     */
    public Image getImageFromURL(String url) {
        if (this.containsKey(url)) {
            if (Main.isDebugEnabled()) {
                Bukkit.getLogger().info("[ActionFoto] [DEBUG] Loading " + url + " from cache...");
            }

            return this.get(url);
        } else {
            Image img;

            try {
                img = ImageIO.read(new URL(url));
                this.put(url, img);

                return img;
            } catch (final Exception e) {
                Bukkit.getLogger().severe("[ActionFoto] Error! Please report this to the developer of the plugin!");
                e.printStackTrace();
            }
        }

        return null;
    }

    public WeakConcurrentHashMap<String, Image> getCachedimages() {
        return this;
    }
}
