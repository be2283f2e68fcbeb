/*
 * Checks the diagnostic logs on stderr, captured by TestHost.logs, while the mod is restarted with
 * different [logs] settings. It covers disconnect reasons from the login and client configuration
 * listeners, the filter on encoder-failure reasons, and the summaries for an exception and for a
 * close. A Connection sits at the end of an EmbeddedChannel from TestHost.open. A listener set on
 * it decides the phase and listener class that the summary names.
 */
package fr.lorrilor.evologintimeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsTest {
    /**
     * Matches the encoder-failure text that is hidden unless log_noisy_encoder_errors is true.
     */
    private static final Component NOISY = Component.literal("Failed to encode packet 'clientbound/minecraft:disconnect'");

    @TempDir
    Path gameDir;

    @Test
    void disconnectReasonsAreLoggedAndNoisyEncoderOnesOnlyWhenAsked() throws Throwable {
        TestHost.start(gameDir, null);
        Connection connection = new Connection();
        // true adds the vanilla "timeout" handler, as in the game's pipeline.
        TestHost.open(connection, true);
        String logs = TestHost.logs(() -> {
            new ServerLoginPacketListenerImpl(connection).disconnect(Component.literal("Bad session"));
            new ClientConfigurationPacketListenerImpl(connection).disconnect(Component.literal("Server closed"));
            new ServerLoginPacketListenerImpl(connection).disconnect(NOISY);
        });
        assertTrue(logs.contains("[EvoLoginTimeout] LOGIN disconnect reason: Bad session"), logs);
        assertTrue(logs.contains("[EvoLoginTimeout] CLIENT_CONFIGURATION disconnect reason: Server closed"), logs);
        // By default the noisy reason is filtered out completely, so no part of it reaches the
        // logs.
        assertFalse(logs.contains("minecraft:disconnect"), logs);

        // A restart rereads the file, and the same connection then follows the new setting.
        TestHost.start(gameDir, "[logs]\nlog_noisy_encoder_errors = true\n");
        logs = TestHost.logs(() -> new ServerLoginPacketListenerImpl(connection).disconnect(NOISY));
        assertTrue(logs.contains("LOGIN disconnect reason: Failed to encode packet 'clientbound/minecraft:disconnect'"), logs);

        TestHost.start(gameDir, "[logs]\nlog_disconnect_reason = false\n");
        // With log_disconnect_reason false, nothing at all is written for a disconnect.
        assertEquals("", TestHost.logs(() -> new ServerLoginPacketListenerImpl(connection).disconnect(Component.literal("Bad session"))));
    }

    @Test
    void anExceptionThenCloseLogsAFailedSummaryWithItsReason() throws Throwable {
        TestHost.start(gameDir, null);
        Connection connection = new Connection();
        EmbeddedChannel channel = TestHost.open(connection, true);
        // Without a listener the phase would not be LOGIN. The summary takes its phase and
        // listener class from this listener.
        connection.setListener(new ServerLoginPacketListenerImpl(connection));
        // The exception goes through the pipeline to Connection, which closes the channel, so a
        // problem line and a failed summary follow. The reason's line break is printed as a space.
        String logs = TestHost.logs(() -> channel.pipeline().fireExceptionCaught(new IOException("Connection reset\nby peer")));

        assertTrue(logs.contains("Connection problem from embedded | phase=LOGIN | reason=IOException: Connection reset by peer"), logs);
        assertTrue(logs.contains("Connection summary | remote=embedded | status=failed | phase=LOGIN | listener=ServerLoginPacketListenerImpl"), logs);
        assertTrue(logs.contains("| reason=IOException: Connection reset by peer"), logs);
        // Closed by Connection.exceptionCaught after the mod logged the exception.
        assertFalse(channel.isOpen());
    }

    @Test
    void aQuickCleanHandshakeCloseIsSummarisedOnlyWhenAsked() throws Throwable {
        TestHost.start(gameDir, null);
        // No listener is set and the channel closes at once. That is a quick, clean close in
        // HANDSHAKE, so by default no summary is printed.
        assertEquals("", TestHost.logs(() -> TestHost.open(new Connection(), true).close()));

        Connection connection = new Connection();
        EmbeddedChannel channel = TestHost.open(connection, true);
        connection.setListener(new ServerLoginPacketListenerImpl(connection));
        // With a listener set, the close is in LOGIN and is summarised even though it is just as
        // quick.
        assertTrue(TestHost.logs(channel::close).contains("status=closed | phase=LOGIN"));

        TestHost.start(gameDir, "[logs]\nlog_short_handshake_summary = true\n");
        // log_short_handshake_summary turns the quick HANDSHAKE close summary on.
        assertTrue(TestHost.logs(() -> TestHost.open(new Connection(), true).close()).contains("status=closed | phase=HANDSHAKE"));

        TestHost.start(gameDir, "[logs]\nlog_short_handshake_summary = true\nlog_connection_summary = false\n");
        // log_connection_summary = false silences summaries even when short handshake summaries
        // are asked for.
        assertEquals("", TestHost.logs(() -> TestHost.open(new Connection(), true).close()));
    }
}
