// Stand-in for Minecraft's Connection: the packet handler at the end of each channel's pipeline.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.chat.Component;

public class Connection extends ChannelInboundHandlerAdapter {
    private Channel channel;
    private PacketListener packetListener;

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) throws Exception {
        super.channelInactive(context);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        context.channel().close();
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    /**
     * The reason is dropped here, while the game's Connection keeps it as the disconnection
     * details after closing.
     */
    public void disconnect(Component reason) {
        if (channel != null) channel.close().awaitUninterruptibly();
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }
}
