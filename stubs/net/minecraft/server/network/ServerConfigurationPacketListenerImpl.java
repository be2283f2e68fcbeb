// Stand-in for Minecraft's server configuration listener: its own keep-alive and 600-tick limits.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerConfigurationPacketListenerImpl(Connection connection) {
        super(connection);
    }

    @Override
    public void tick() {
        super.tick();
        timeOutIf(tickCount * 50L >= 15000L || tickCount >= 600, "configuration limit");
    }

    /** Declared in this class, as in the game, so that the mod's mixin on it has its target. */
    @Override
    public void disconnect(Component reason) {
        super.disconnect(reason);
    }
}
