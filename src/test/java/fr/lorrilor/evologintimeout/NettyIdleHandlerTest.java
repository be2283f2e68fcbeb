/*
 * Checks the Netty read-timeout patch on a channel's pipeline. When the vanilla "timeout" handler
 * is present, it is replaced under the same name by a ReadTimeoutHandler with the configured time.
 * When it is absent, a handler named evologintimeout_idle is added at the front. Setting a
 * listener afterwards must not add a second handler or change the time. patch_netty_idle_handler =
 * false keeps vanilla's 30 s.
 */
package fr.lorrilor.evologintimeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NettyIdleHandlerTest {
    @TempDir
    Path gameDir;

    @Test
    void theVanillaReadTimeoutIsReplacedUnderItsNameOnceAndAgainWithoutChange() throws Throwable {
        TestHost.start(gameDir, "[timeouts]\nconnection_timeout_seconds = 45\n[logs]\nlog_connection_patch = true\n");
        Connection connection = new Connection();
        // A one-element array lets the lambda hand the opened channel back out.
        EmbeddedChannel[] channel = new EmbeddedChannel[1];
        // The patch happens during open, when the channel activates; the log names channelActive
        // as the moment.
        String logs = TestHost.logs(() -> channel[0] = TestHost.open(connection, true));
        ChannelPipeline pipeline = channel[0].pipeline();

        // The replacement keeps the name and position, so the handler still comes before
        // packet_handler.
        assertEquals(List.of("timeout", "packet_handler"), pipeline.names().subList(0, 2));
        assertSame(ReadTimeoutHandler.class, pipeline.get("timeout").getClass());
        // ReadTimeoutHandler extends IdleStateHandler, so the cast reads its reader idle time: 45
        // s gives 45000 ms.
        assertEquals(45000L, ((IdleStateHandler) pipeline.get("timeout")).getReaderIdleTimeInMillis());
        assertTrue(logs.contains("Applied 45s Netty timeout to embedded (channelActive)"), logs);

        // setListener runs the check again; the pipeline and time must stay exactly as they were.
        connection.setListener(new ServerLoginPacketListenerImpl(connection));
        assertEquals(List.of("timeout", "packet_handler"), pipeline.names().subList(0, 2));
        assertEquals(45000L, ((IdleStateHandler) pipeline.get("timeout")).getReaderIdleTimeInMillis());
    }

    @Test
    void withoutAnIdleHandlerOneIsAddedFirstAndOnlyOnce() throws Throwable {
        TestHost.start(gameDir, "[timeouts]\nconnection_timeout_seconds = 60\n");
        Connection connection = new Connection();
        // false leaves out the vanilla timeout, so the mod must add its own handler.
        ChannelPipeline pipeline = TestHost.open(connection, false).pipeline();
        connection.setListener(new ServerLoginPacketListenerImpl(connection));

        // Activation and setListener both ran, yet only one handler is added, at the front.
        assertEquals(List.of("evologintimeout_idle", "packet_handler"), pipeline.names().subList(0, 2));
        assertSame(ReadTimeoutHandler.class, pipeline.get("evologintimeout_idle").getClass());
        assertEquals(60000L, ((IdleStateHandler) pipeline.get("evologintimeout_idle")).getReaderIdleTimeInMillis());
    }

    @Test
    void patchNettyIdleHandlerFalseLeavesThePipelineAlone() throws Throwable {
        TestHost.start(gameDir, "[timeouts]\npatch_netty_idle_handler = false\n");
        ChannelPipeline pipeline = TestHost.open(new Connection(), true).pipeline();

        // 30 s from TestHost.open, untouched.
        assertEquals(30000L, ((IdleStateHandler) pipeline.get("timeout")).getReaderIdleTimeInMillis());
        assertEquals(List.of("timeout", "packet_handler"), pipeline.names().subList(0, 2));
    }
}
