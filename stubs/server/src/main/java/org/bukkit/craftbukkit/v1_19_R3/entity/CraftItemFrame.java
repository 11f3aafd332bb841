// Stand-in for an item frame hung in a world (console line `frame`).
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ItemFrame;

public class CraftItemFrame extends CraftEntity implements ItemFrame {

    public CraftItemFrame(Location location) {
        // Only a place: no item, facing or rotation.
        super(UUID.randomUUID(), location);
    }

    @Override
    public String toString() {
        return "CraftItemFrame{" + getLocation() + '}';
    }
}
