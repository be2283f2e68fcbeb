/*
 * Extends the server login timeout and logs login-phase disconnects. The 600-tick limit in tick is
 * replaced by timeoutTicks. Disconnect is hooked at HEAD so its reason reaches TimeoutPatcher
 * before the original method runs.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginPacketListenerImplMixin {
    /*
     * 20 * 30.
     */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 600), require = 0)
    private int evologintimeout$extendLoginTimeout(int original) {
        // Every int 600 literal inside tick is redirected here, so any other use of 600 in that
        // method changes as well.
        TimeoutPatcher.logVanillaTimeoutPatchOnce("LOGIN");
        return TimeoutPatcher.timeoutTicks();
    }

    @Inject(method = "disconnect", at = @At("HEAD"), require = 0)
    private void evologintimeout$logLoginDisconnect(Component reason, CallbackInfo ci) {
        TimeoutPatcher.logDisconnect("LOGIN", reason);
    }
}
