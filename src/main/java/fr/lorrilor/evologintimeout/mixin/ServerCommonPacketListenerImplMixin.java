/*
 * Replaces the 15000 ms keep-alive literal in the server common listener's tick and
 * keepConnectionAlive with TimeoutPatcher.timeoutMillis, logging the COMMON_KEEPALIVE label. With
 * require = 0, a missing target is skipped.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerCommonPacketListenerImplMixin {
    @ModifyConstant(method = {"tick", "keepConnectionAlive"}, constant = @Constant(longValue = 15000L), require = 0)
    private long evologintimeout$extendCommonKeepAliveTimeout(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("COMMON_KEEPALIVE");
        return TimeoutPatcher.timeoutMillis();
    }
}
