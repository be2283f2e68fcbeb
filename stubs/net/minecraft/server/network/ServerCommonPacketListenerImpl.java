// Stand-in for Minecraft's server listener base of the configuration and play phases. One tick is
// 50 ms of game time, and the stand-in peer never answers a keep-alive, so the silence is the
// listener's age.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.network.chat.Component;

public abstract class ServerCommonPacketListenerImpl implements TickablePacketListener {
    protected final Connection connection;
    protected int tickCount;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void tick() {
        tickCount++;
        keepConnectionAlive();
    }

    protected void keepConnectionAlive() {
        timeOutIf(tickCount * 50L >= 15000L, "no keep-alive");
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
