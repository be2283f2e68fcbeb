/*
 * Replaces the server play listener's 15000 ms keep-alive literal and 600-tick timeout literal
 * with TimeoutPatcher values, logging PLAY_KEEPALIVE or PLAY_TICK when each is hit.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @ModifyConstant(method = {"tick", "keepConnectionAlive"}, constant = @Constant(longValue = 15000L), require = 0)
    private long evologintimeout$extendPlayKeepAliveTimeout(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("PLAY_KEEPALIVE");
        return TimeoutPatcher.timeoutMillis();
    }

    /**
     * Both tick and keepConnectionAlive are searched. With require = 0, the game still loads if
     * neither contains the 600 literal.
     */
    @ModifyConstant(method = {"tick", "keepConnectionAlive"}, constant = @Constant(intValue = 600), require = 0)
    private int evologintimeout$extendPlayTickTimeout(int original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("PLAY_TICK");
        return TimeoutPatcher.timeoutTicks();
    }
}
