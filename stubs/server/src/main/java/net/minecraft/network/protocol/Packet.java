// Stand-in for the game's packet type; the game's packets are not rebuilt. It exists so that XSeries'
// ReflectionUtils finds the game classes it looks up when it loads.
package net.minecraft.network.protocol;

public interface Packet {
}
