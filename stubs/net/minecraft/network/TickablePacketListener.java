// Stand-in for Minecraft's TickablePacketListener: a listener the game ticks 20 times a second.
package net.minecraft.network;

public interface TickablePacketListener extends PacketListener {
    void tick();
}
