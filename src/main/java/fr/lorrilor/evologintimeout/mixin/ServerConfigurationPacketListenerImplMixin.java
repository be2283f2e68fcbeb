/*
 * Lengthens the server configuration phase timeouts and logs its disconnects. The 600-tick limit
 * in tick becomes timeoutTicks and the 15000 ms keep-alive literal becomes timeoutMillis, each
 * logged under its own label. Disconnect is observed at HEAD and then runs as usual.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerConfigurationPacketListenerImpl.class)
public abstract class ServerConfigurationPacketListenerImplMixin {
    /*
     * 20 * 30.
     */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 600), require = 0)
    private int evologintimeout$extendConfigurationTimeout(int original) {
        // 600 ticks is 30 seconds at 20 ticks per second. The returned value must also be in
        // ticks, hence timeoutTicks rather than timeoutMillis.
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CONFIGURATION");
        return TimeoutPatcher.timeoutTicks();
    }

    @ModifyConstant(method = {"tick", "keepConnectionAlive"}, constant = @Constant(longValue = 15000L), require = 0)
    private long evologintimeout$extendConfigurationKeepAliveTimeout(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CONFIGURATION_KEEPALIVE");
        return TimeoutPatcher.timeoutMillis();
    }

    /**
     * Logged under the CONFIGURATION tag, distinct from LOGIN, so the log shows which phase ended
     * the connection.
     */
    @Inject(method = "disconnect", at = @At("HEAD"), require = 0)
    private void evologintimeout$logConfigurationDisconnect(Component reason, CallbackInfo ci) {
        TimeoutPatcher.logDisconnect("CONFIGURATION", reason);
    }
}
