// Stand-in for Minecraft's server play listener: its own keep-alive and 600-tick limits.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerGamePacketListenerImpl(Connection connection) {
        super(connection);
    }

    @Override
    public void tick() {
        super.tick();
        timeOutIf(tickCount * 50L >= 15000L || tickCount >= 600, "play limit");
    }
}
