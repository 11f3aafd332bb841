// Stand-in for an entity of the game: an id and a place.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.entity.Entity;

public abstract class CraftEntity implements Entity {

    private final UUID uniqueId;
    private volatile Location location;

    protected CraftEntity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Moves the entity at once and raises no event, unlike any move in the game.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void remove() {
        ((CraftWorld) getWorld()).getEntities().remove(this);
    }
}
