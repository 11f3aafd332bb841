/*
 * Reads message strings from the plugin configuration under the "Message." prefix and turns '&'
 * colour codes into chat colours.
 */
package nl.quavovia.actionfoto.utils;

import nl.quavovia.actionfoto.Main;

import org.bukkit.ChatColor;

public class MessageUtil {

    public static String getMessage(String path) {
        return getColored(Main.getSConfig().getFile().getString("Message." + path));
    }

    /**
     * Colours the message first and then fills its placeholders; for example, a framenumber of 3
     * replaces every %FrameNumber% with 3.
     */
    public static String getAddedMessage(String framenumber, String name) {
        String message = getColored(Main.getSConfig().getFile().getString("Message.Create.AddedFrame"));
        return message.replaceAll("%FrameNumber%", framenumber).replaceAll("%Name%", name);
    }

    public static String getColored(String noncolor) {
        return ChatColor.translateAlternateColorCodes('&', noncolor);
    }
}
