/*
 * Finds where a command sender stands and which online players are near that spot. getPlayerList
 * takes its centre from getLocation.
 */
package nl.quavovia.actionfoto.utils;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MainUtil {

    /**
     * The online players within N blocks of the sender, in its world, for an argument "r=<N>". A sender
     * without a location gets an empty list.
     */
    public static ArrayList<Player> getPlayerList(CommandSender sender, String radius) {
        ArrayList<Player> players = new ArrayList<>();
        Location center = getLocation(sender);
        if (center == null)
            return players;
        // The first two characters are skipped, so "r=3" gives 3.0. Text that isn't a number
        // throws NumberFormatException.
        double range = Double.parseDouble(radius.substring(2));
        for (Player player : Bukkit.getOnlinePlayers())
            if (player.getWorld() == center.getWorld() && player.getLocation().distance(center) <= range)
                players.add(player);
        return players;
    }

    /**
     * Where a player or a command block is; null for any other sender.
     */
    public static Location getLocation(CommandSender sender) {
        if (sender instanceof Player)
            return ((Player) sender).getLocation();
        if (sender instanceof BlockCommandSender)
            return ((BlockCommandSender) sender).getBlock().getLocation();
        return null;
    }
}
