// The host's part, standing in for NeoForge and the game: the example start. It constructs the mod
// as the loader does, then joins a stand-in server and client on loopback with real Netty channels.
package host;

import fr.lorrilor.evologintimeout.EvoLoginTimeout;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;

public final class ExampleStart {
    private static final BlockingQueue<Channel> SERVER_SIDE = new LinkedBlockingQueue<>();

    private ExampleStart() {
    }

    public static void main(String[] args) throws Exception {
        ModLoadingContext.get().setActiveContainer(new ModContainer());
        new EvoLoginTimeout(BusBuilder.builder().build());

        EventLoopGroup group = new NioEventLoopGroup(2);
        try {
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(pipeline(true)).bind(InetAddress.getLoopbackAddress(), 0).sync().channel();
            Bootstrap client = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(pipeline(false)).remoteAddress(server.localAddress());

            // Each connection goes one phase further; the phases before its last run 1000 ticks, past
            // vanilla's 600, and its last phase runs until a limit ends it.
            for (int last = 0; last < 3; last++) {
                System.out.println("== A connection that stops in phase " + (last + 1) + " of login, configuration, play; 20 ticks a second");
                Channel clientChannel = client.connect().sync().channel();
                Channel serverChannel = SERVER_SIDE.take();
                Connection serverConnection = connection(serverChannel);
                Connection clientConnection = connection(clientChannel);
                TickablePacketListener[][] phases = {
                    {new ServerLoginPacketListenerImpl(serverConnection)},
                    {new ServerConfigurationPacketListenerImpl(serverConnection), new ClientConfigurationPacketListenerImpl(clientConnection)},
                    {new ServerGamePacketListenerImpl(serverConnection), new ClientPacketListener(clientConnection)}
                };
                for (int phase = 0; phase <= last && serverConnection.isConnected(); phase++) {
                    serverConnection.setListener(phases[phase][0]);
                    if (phases[phase].length > 1) clientConnection.setListener(phases[phase][1]);
                    int ticks = 0;
                    while (serverConnection.isConnected() && (phase == last || ticks < 1000)) {
                        for (TickablePacketListener listener : phases[phase]) {
                            if (serverConnection.isConnected()) listener.tick();
                        }
                        ticks++;
                    }
                    System.out.println((serverConnection.isConnected() ? "   still connected after " : "   gave up after ")
                            + ticks + " ticks (" + ticks * 50L + " ms) with " + phases[phase][0].getClass().getSimpleName());
                }
                closed(serverChannel);
                closed(clientChannel);
            }

            System.out.println("== A connection that the client resets");
            Channel clientChannel = client.connect().sync().channel();
            Channel serverChannel = SERVER_SIDE.take();
            connection(serverChannel).setListener(new ServerLoginPacketListenerImpl(connection(serverChannel)));
            clientChannel.config().setOption(ChannelOption.SO_LINGER, 0);
            clientChannel.close().sync();
            closed(serverChannel);

            System.out.println("== A connection that opens and closes at once (summary shown with log_short_handshake_summary = true)");
            client.connect().sync().channel().close().sync();
            closed(SERVER_SIDE.take());
        } finally {
            group.shutdownGracefully().sync();
        }
    }

    /** The vanilla read timeout, then Connection as the packet handler. */
    private static ChannelInitializer<Channel> pipeline(boolean serverSide) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                // Only the read timeout and the packet handler are added. The game's pipeline also
                // puts its framing and packet codec handlers between them.
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30)).addLast("packet_handler", new Connection());
                if (serverSide) SERVER_SIDE.add(channel);
            }
        };
    }

    /** The channel's Connection, once its event loop has run channelActive. */
    private static Connection connection(Channel channel) throws InterruptedException {
        channel.eventLoop().submit(() -> { }).sync();
        return (Connection) channel.pipeline().get("packet_handler");
    }

    /** Waits for the channel's close, then for channelInactive, which its event loop runs in a later task. */
    private static void closed(Channel channel) throws InterruptedException {
        channel.closeFuture().sync();
        channel.eventLoop().submit(() -> { }).sync();
        channel.eventLoop().submit(() -> { }).sync();
    }
}
