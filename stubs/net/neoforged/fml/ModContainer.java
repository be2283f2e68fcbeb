// Stand-in for NeoForge's ModContainer: registering a COMMON config loads config/<fileName> under the
// game directory, which is the working directory unless the system property game.dir names another.
package net.neoforged.fml;

import java.nio.file.Path;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // Ignores type, unlike NeoForge.
        spec.load(Path.of(System.getProperty("game.dir", "."), "config", fileName));
    }
}
