/*
 * Rewrites the client common listener's keep-alive and tick timeout literals so they come from
 * TimeoutPatcher instead of fixed values. Each handler passes a label naming the literal it
 * replaced to logVanillaTimeoutPatchOnce, then returns the replacement: timeoutMillis for the
 * millisecond literals and timeoutTicks for the 600-tick literal.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl")
public abstract class ClientCommonPacketListenerImplMixin {

    /**
     * With require = 0, a listed method or literal that is not present in the running game is
     * skipped instead of failing the mixin.
     */
    @ModifyConstant(method = {"tick", "sendKeepAlive", "handleKeepAlive"}, constant = @Constant(longValue = 15000L), require = 0)
    private long evologintimeout$extendClientCommonKeepAlive15000(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_COMMON_KEEPALIVE_15000");
        return TimeoutPatcher.timeoutMillis();
    }

    @ModifyConstant(method = {"tick", "sendKeepAlive", "handleKeepAlive"}, constant = @Constant(longValue = 20000L), require = 0)
    private long evologintimeout$extendClientCommonKeepAlive20000(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_COMMON_KEEPALIVE_20000");
        return TimeoutPatcher.timeoutMillis();
    }

    /**
     * 600 is a tick count, so it is swapped for timeoutTicks rather than a millisecond value.
     */
    @ModifyConstant(method = {"tick", "sendKeepAlive", "handleKeepAlive"}, constant = @Constant(intValue = 600), require = 0)
    private int evologintimeout$extendClientCommonTickTimeout(int original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_COMMON_TICK");
        return TimeoutPatcher.timeoutTicks();
    }
}
