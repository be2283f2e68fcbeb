/*
 * Hooks the Netty connection lifecycle so TimeoutPatcher sees each channel when it becomes active
 * and again whenever a packet listener is installed. It also reports exceptions and channel
 * closure. Activation and listener events call patch with a text tag naming the trigger, while
 * exceptions and inactivity are only logged.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionMixin {
    /**
     * Shadowed so that setListener, which receives no handler context, can still reach the
     * connection's channel.
     */
    @Shadow
    private Channel channel;

    @Inject(method = "channelActive", at = @At("TAIL"), require = 0)
    private void evologintimeout$onChannelActive(ChannelHandlerContext context, CallbackInfo ci) {
        TimeoutPatcher.patch(context.channel(), "channelActive");
    }

    /**
     * updateListener is called before patch. A null listener yields the tag setListener:unknown
     * instead of a NullPointerException from getClass.
     */
    @Inject(method = "setListener", at = @At("TAIL"), require = 0)
    private void evologintimeout$onSetListener(PacketListener listener, CallbackInfo ci) {
        TimeoutPatcher.updateListener(this.channel, listener);
        TimeoutPatcher.patch(
            this.channel,
            listener == null ? "setListener:unknown" : "setListener:" + listener.getClass().getSimpleName()
        );
    }

    /**
     * At HEAD, so the exception is logged before the connection's own handling runs.
     */
    @Inject(method = "exceptionCaught", at = @At("HEAD"), require = 0)
    private void evologintimeout$onExceptionCaught(ChannelHandlerContext context, Throwable throwable, CallbackInfo ci) {
        TimeoutPatcher.logException(context.channel(), throwable);
    }

    @Inject(method = "channelInactive", at = @At("HEAD"), require = 0)
    private void evologintimeout$onChannelInactive(ChannelHandlerContext context, CallbackInfo ci) {
        TimeoutPatcher.logInactive(context.channel());
    }
}
