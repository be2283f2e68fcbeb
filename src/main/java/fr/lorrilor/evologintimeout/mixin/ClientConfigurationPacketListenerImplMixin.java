/*
 * Replaces the fixed tick and keep-alive timeouts in the client configuration listener with
 * TimeoutPatcher values, and logs every disconnect this listener performs. The tick handler lists
 * several method names. With require = 0, any name absent from the running game is skipped rather
 * than failing.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl")
public abstract class ClientConfigurationPacketListenerImplMixin {

    @ModifyConstant(method = {"tick", "handleConfigurationFinished", "handleFinishConfiguration", "finishCurrentTask"}, constant = @Constant(intValue = 600), require = 0)
    private int evologintimeout$extendClientConfigurationTickTimeout(int original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_CONFIGURATION_TICK");
        return TimeoutPatcher.timeoutTicks();
    }

    /**
     * The handler runs in place of the literal each time it is evaluated, so the value is read
     * from TimeoutPatcher at that moment rather than being fixed when the class loads.
     */
    @ModifyConstant(method = {"tick", "keepConnectionAlive", "handleKeepAlive"}, constant = @Constant(longValue = 15000L), require = 0)
    private long evologintimeout$extendClientConfigurationKeepAlive15000(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_CONFIGURATION_KEEPALIVE_15000");
        return TimeoutPatcher.timeoutMillis();
    }

    @ModifyConstant(method = {"tick", "keepConnectionAlive", "handleKeepAlive"}, constant = @Constant(longValue = 20000L), require = 0)
    private long evologintimeout$extendClientConfigurationKeepAlive20000(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_CONFIGURATION_KEEPALIVE_20000");
        return TimeoutPatcher.timeoutMillis();
    }

    /**
     * Injected at HEAD without cancelling, so the reason is logged first and the original
     * disconnect still runs unchanged.
     */
    @Inject(method = "disconnect", at = @At("HEAD"), require = 0)
    private void evologintimeout$logClientConfigurationDisconnect(Component reason, CallbackInfo ci) {
        TimeoutPatcher.logDisconnect("CLIENT_CONFIGURATION", reason);
    }
}
