/*
 * Mod entry point: the loader constructs it, and it registers the common config spec from
 * EvoLoginTimeoutConfig under a fixed file name and writes one startup line to the log.
 */
package fr.lorrilor.evologintimeout;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(EvoLoginTimeout.MODID)
public final class EvoLoginTimeout {
    public static final String MODID = "evologintimeout";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EvoLoginTimeout(IEventBus modBus) {
        ModContainer container = ModLoadingContext.get().getActiveContainer();
        // COMMON means one file serves both client and server; if a value is read before this file
        // loads, the accessors in EvoLoginTimeoutConfig fall back to their defaults.
        container.registerConfig(ModConfig.Type.COMMON, EvoLoginTimeoutConfig.SPEC, "evologintimeout-common.toml");
        LOGGER.info("[EvoLoginTimeout] Loaded V9. Client + server timeout patches and clean connection diagnostics enabled.");
    }
}
