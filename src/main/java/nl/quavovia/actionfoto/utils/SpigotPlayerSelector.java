/*
 * The selector is fixed at construction and resolved against the players online when getPlayers is
 * called, so each call gives a fresh answer. @p takes its centre from MainUtil.getLocation, so a
 * console sender gets an empty list. The single-player results are immutable lists.
 */
package nl.quavovia.actionfoto.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A player argument: @a every online player, @p the one nearest the sender, @r a random one, @s the
 * sender himself, or else the online player of that exact name. None gives an empty list.
 */
public class SpigotPlayerSelector {

    private final String selector;

    public SpigotPlayerSelector(String selector) {
        this.selector = selector;
    }

    public List<Player> getPlayers(CommandSender sender) {
        // Works on a copy of the online players, so the caller can change the @a result without
        // touching the server's collection.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        switch (selector) {
            case "@a":
                return online;
            case "@p": {
                Location location = MainUtil.getLocation(sender);
                if (location == null)
                    return Collections.emptyList();
                // Only players in the sender's world are compared, because distance across worlds
                // throws. A player who uses @p finds himself at distance 0.
                return online.stream().filter(player -> player.getWorld() == location.getWorld())
                        .min(Comparator.comparingDouble(player -> player.getLocation().distance(location)))
                        .map(List::of).orElse(Collections.emptyList());
            }
            case "@r":
                // nextInt(size) picks an index from 0 to size-1. The empty check avoids
                // nextInt(0), which throws.
                return online.isEmpty() ? Collections.emptyList() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            case "@s":
                return sender instanceof Player ? List.of((Player) sender) : Collections.emptyList();
            default: {
                // The name must match a whole online name, ignoring case. An offline or unknown
                // name gives null and so an empty list.
                Player player = Bukkit.getPlayerExact(selector);
                return player == null ? Collections.emptyList() : List.of(player);
            }
        }
    }
}
