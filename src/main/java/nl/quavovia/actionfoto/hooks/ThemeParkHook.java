/*
 * Sends a finished photo to the ThemePark plugin's "remote" database, storing one row per player.
 * isTPCHookEnabled gates every upload on three conditions: ThemePark is enabled, the
 * ThemeParkPanelHook config flag is set, and a "remote" database is registered. frameToDB then
 * encodes the image and queues an insert for each rider.
 */
package nl.quavovia.actionfoto.hooks;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import nl.iobyte.themepark.ThemePark;
import nl.quavovia.actionfoto.Main;
import nl.quavovia.actionfoto.utils.MessageUtil;
import nl.quavovia.actionfoto.utils.RenderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ThemeParkHook {

    public static boolean isTPCHookEnabled() {
        // This check comes first, so ThemePark's API is only touched when that plugin is enabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("ThemePark"))
            return false;

        if (!Main.getSConfig().getFile().getBoolean("ThemeParkPanelHook"))
            return false;

        return ThemePark.getInstance().getAPI().getDatabaseService().hasDatabase("remote");
    }

    public static void frameToDB(String name, ArrayList<Player> players, BufferedImage image) {
        if (!isTPCHookEnabled())
            return;

        // Nothing is uploaded or messaged unless the name is a known ThemePark attraction.
        if (ThemePark.getInstance().getAPI().getAttractionService().hasAttraction(name)) {
            for (Player p : players) {
                // The image is re-encoded to Base64 PNG on every loop pass, once per player.
                uploadActionFoto(p.getUniqueId(), name, RenderAPI.imgToBase64String(image, "png"));
                p.sendMessage(MessageUtil.getMessage("Take.SentToPanel"));
            }
        }
    }

    private static void uploadActionFoto(UUID uuid, String ride, String base64) {
        // Null or empty input drops the upload silently.
        if (uuid == null || ride == null || base64 == null || ride.isEmpty() || base64.isEmpty())
            return;

        // Keys are the SQL parameter positions, and entry 4 repeats the image so a duplicate key
        // replaces the stored base64.
        HashMap<Integer, Object> objects = new HashMap<>();
        objects.put(1, base64);
        // The UUID is stored as 32 hex characters without dashes.
        objects.put(2, uuid.toString().replace("-", ""));
        objects.put(3, ride);
        objects.put(4, base64);

        ThemePark.getInstance().getAPI().getDatabaseService().executeAsync("remote",
                "INSERT INTO actionfotos (base64, uuid, ride) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE base64 = ?",
                objects);
    }

}
