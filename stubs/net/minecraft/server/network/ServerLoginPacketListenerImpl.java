// Stand-in for Minecraft's server login listener: gives up once a login has taken 600 ticks.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.network.chat.Component;

public class ServerLoginPacketListenerImpl implements TickablePacketListener {
    private final Connection connection;
    private int tick;

    public ServerLoginPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void tick() {
        if (++tick >= 600) disconnect(Component.literal("Took too long to log in (" + tick + " ticks)"));
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
