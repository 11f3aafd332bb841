// Stand-in for a player of the game: joined from the console, with the permissions given by `op` or `perm`;
// each message he is sent is kept and printed with his name.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class CraftPlayer extends CraftEntity implements Player {

    private final String name;
    private final EntityPlayer handle = new EntityPlayer();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final boolean op;
    private volatile boolean sneaking;

    /**
     * The id is derived from the name, as an offline-mode server does.
     */
    public CraftPlayer(String name, Location location, boolean op) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
        this.op = op;
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getLogger().info("[to " + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check and anyone else only what addPermission gave. Bukkit also
        // applies each registered permission's default, so a default-true one passes for all and a
        // default-false one fails even for an op.
        return op || permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + '}';
    }
}
