// Stand-in for Bukkit's org.bukkit.entity.ItemFrame.
package org.bukkit.entity;

public interface ItemFrame extends Entity {
}
