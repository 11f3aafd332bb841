// Stand-in for a world of the game: a name and the entities hung in it (item frames); players are kept by
// the server. Made on first use.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public class CraftWorld implements World {

    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public CraftWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The chunk is the 16x16 column holding the location; its entities are those in it when asked.
     */
    @Override
    public Chunk getChunkAt(Location location) {
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return () -> Stream.concat(entities.stream(), Bukkit.getOnlinePlayers().stream())
                .filter(entity -> entity.getWorld() == this && entity.getLocation().getBlockX() >> 4 == chunkX && entity.getLocation().getBlockZ() >> 4 == chunkZ)
                .toArray(Entity[]::new);
    }

    /**
     * Bukkit's getEntities gives a new list; this is the world's own, so adding to it puts an
     * entity in the world.
     */
    public List<Entity> getEntities() {
        return entities;
    }
}
