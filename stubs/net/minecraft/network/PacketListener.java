// Stand-in for Minecraft's PacketListener: what a Connection hands its packets to.
package net.minecraft.network;

/**
 * Declares none of Minecraft's methods, such as onDisconnect.
 */
public interface PacketListener {
}
