// Stand-in for Bukkit's org.bukkit.entity.Player, implemented by the stand-in CraftPlayer.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {

    boolean isSneaking();
}
