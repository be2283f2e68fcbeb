/*
 * Checks that listeners ticked on their own connections disconnect after the configured 45 s,
 * which is 45 × 20 = 900 ticks. Without the mod, the stub client listeners would give up at 300
 * ticks, since 300 × 50 ms = 15000 ms. Server login, configuration and play are tested the same
 * way. So is the one-time log line for the login patch.
 */
package fr.lorrilor.evologintimeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanillaTimeoutTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void start() throws Exception {
        // Each test starts from a fresh load with a 45 s timeout.
        TestHost.start(gameDir, "[timeouts]\nconnection_timeout_seconds = 45\n");
    }

    /** Ticks a new listener on its own connection until it disconnects, at most 10000 ticks. */
    private static int ticksUntilDisconnect(Function<Connection, TickablePacketListener> phase) throws Exception {
        Connection connection = new Connection();
        // The vanilla handler is present and the channel is active, so isConnected is true from
        // the start.
        TestHost.open(connection, true);
        TickablePacketListener listener = phase.apply(connection);
        connection.setListener(listener);
        int ticks = 0;
        // The 10000 cap stops the loop if the timeout never fires; the test then sees 10000
        // instead of 900.
        while (connection.isConnected() && ticks < 10000) {
            listener.tick();
            ticks++;
        }
        return ticks;
    }

    @Test
    void serverLoginAndKeepAliveGiveUpAtTheConfiguredTimeNotVanillas() throws Throwable {
        String logs = TestHost.logs(() -> {
            assertEquals(900, ticksUntilDisconnect(ServerLoginPacketListenerImpl::new));
            assertEquals(900, ticksUntilDisconnect(ServerLoginPacketListenerImpl::new));
            assertEquals(900, ticksUntilDisconnect(ServerConfigurationPacketListenerImpl::new));
            assertEquals(900, ticksUntilDisconnect(ServerGamePacketListenerImpl::new));
        });
        // Counts occurrences by splitting on the message, with -1 keeping trailing empty parts.
        // Two login connections still log the patch exactly once.
        assertEquals(1, logs.split("Patched vanilla LOGIN timeout to 45s / 900 ticks / 45000 ms", -1).length - 1, logs);
    }

    @Test
    void clientListenersGiveUpAtTheConfiguredTimeNotVanillas() throws Exception {
        // 900, not the 300 that the stub's own 15000 ms limit would give.
        assertEquals(900, ticksUntilDisconnect(ClientConfigurationPacketListenerImpl::new));
        assertEquals(900, ticksUntilDisconnect(ClientPacketListener::new));
    }
}
