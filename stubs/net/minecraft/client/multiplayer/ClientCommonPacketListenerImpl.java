// Stand-in for Minecraft's client listener base of the configuration and play phases. One tick is
// 50 ms of game time, and the stand-in server never sends a keep-alive, so the silence is the
// listener's age.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.network.chat.Component;

public abstract class ClientCommonPacketListenerImpl implements TickablePacketListener {
    protected final Connection connection;
    protected int tickCount;

    protected ClientCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void tick() {
        tickCount++;
        timeOutIf(tickCount * 50L >= 15000L || tickCount * 50L >= 20000L || tickCount >= 600, "server silent");
    }

    protected void timeOutIf(boolean limitReached, String limit) {
        if (limitReached && connection.isConnected()) {
            disconnect(Component.literal("Timed out (" + limit + ") after " + tickCount + " ticks"));
        }
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
