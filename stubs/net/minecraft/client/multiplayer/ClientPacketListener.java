// Stand-in for Minecraft's client play listener: its own keep-alive limits.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    public ClientPacketListener(Connection connection) {
        super(connection);
    }

    @Override
    public void tick() {
        super.tick();
        timeOutIf(tickCount * 50L >= 15000L || tickCount * 50L >= 20000L, "play limit");
    }
}
