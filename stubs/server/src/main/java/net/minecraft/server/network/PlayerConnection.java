// Stand-in for the game's network connection of a player; the game's networking is not rebuilt, so a
// packet sent here goes nowhere. It exists so that XSeries' ReflectionUtils finds what it looks up.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class PlayerConnection {

    public void a(Packet packet) {
    }
}
