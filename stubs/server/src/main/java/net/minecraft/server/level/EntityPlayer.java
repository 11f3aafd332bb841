// Stand-in for the game's player entity, the handle of a CraftPlayer: only its connection, field b, as
// XSeries' ReflectionUtils looks it up.
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;

public class EntityPlayer {

    public final PlayerConnection b = new PlayerConnection();
}
