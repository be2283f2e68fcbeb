/*
 * Swaps the 15000 and 20000 millisecond keep-alive literals in the client play listener for
 * TimeoutPatcher.timeoutMillis. Each literal logs its own label, so the log shows which of them
 * the game actually contained.
 */
package fr.lorrilor.evologintimeout.mixin;

import fr.lorrilor.evologintimeout.TimeoutPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientPacketListener")
public abstract class ClientPacketListenerMixin {

    @ModifyConstant(method = {"tick", "sendKeepAlive", "handleKeepAlive"}, constant = @Constant(longValue = 15000L), require = 0)
    private long evologintimeout$extendClientPlayKeepAlive15000(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_PLAY_KEEPALIVE_15000");
        return TimeoutPatcher.timeoutMillis();
    }

    /**
     * Both literals map to the same value, so after patching the two timeouts no longer differ.
     */
    @ModifyConstant(method = {"tick", "sendKeepAlive", "handleKeepAlive"}, constant = @Constant(longValue = 20000L), require = 0)
    private long evologintimeout$extendClientPlayKeepAlive20000(long original) {
        TimeoutPatcher.logVanillaTimeoutPatchOnce("CLIENT_PLAY_KEEPALIVE_20000");
        return TimeoutPatcher.timeoutMillis();
    }
}
