// Stand-in for Minecraft's client configuration listener: its own 600-tick and keep-alive limits.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Connection connection) {
        super(connection);
    }

    @Override
    public void tick() {
        super.tick();
        timeOutIf(tickCount >= 600 || tickCount * 50L >= 15000L || tickCount * 50L >= 20000L, "configuration limit");
    }

    /** Declared in this class, as in the game, so that the mod's mixin on it has its target. */
    @Override
    public void disconnect(Component reason) {
        super.disconnect(reason);
    }
}
