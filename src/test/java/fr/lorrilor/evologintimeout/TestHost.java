package fr.lorrilor.evologintimeout;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.Connection;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;

import org.junit.jupiter.api.function.Executable;

/** Does the loader's part for the tests: the mod constructed over a game directory, and its logs. */
final class TestHost {
    /**
     * This path is relative to the game directory.
     */
    static final Path CONFIG = Path.of("config", "evologintimeout-common.toml");

    private TestHost() {
    }

    /** Constructs the mod as the loader does, after writing its config file when toml is not null. */
    static void start(Path gameDir, String toml) throws IOException {
        if (toml != null) {
            Files.createDirectories(gameDir.resolve(CONFIG).getParent());
            Files.writeString(gameDir.resolve(CONFIG), toml);
        }
        // Set before construction, so that the config under this gameDir is the one read.
        System.setProperty("game.dir", gameDir.toString());
        // Each start uses a fresh container, because the mod is constructed again every time.
        ModLoadingContext.get().setActiveContainer(new ModContainer());
        new EvoLoginTimeout(BusBuilder.builder().build());
    }

    /** What the mod logs while the action runs. */
    static String logs(Executable action) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each line into the buffer. The finally restores stderr even when the
        // action throws.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** An active channel ending in the connection, with vanilla's read timeout named "timeout" when asked. */
    static EmbeddedChannel open(Connection connection, boolean vanillaTimeout) throws Exception {
        // The channel is created unregistered, so handlers are added first. register() then fires
        // channelActive over the full pipeline.
        EmbeddedChannel channel = new EmbeddedChannel(false, false);
        // 30 s, as vanilla's read timeout.
        if (vanillaTimeout) channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
        channel.pipeline().addLast("packet_handler", connection);
        channel.register();
        return channel;
    }
}
