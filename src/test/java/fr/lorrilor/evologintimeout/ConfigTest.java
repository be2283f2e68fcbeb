/*
 * Checks the mod's config file and getters, with the mod constructed by TestHost.start over a
 * temporary game directory. The first test reads the getters before any load, then loads with no
 * file, so the mod writes its default file. The second test writes its own files and checks the
 * values read back, including out-of-range ones being replaced. The test order is fixed because
 * the first test needs the unloaded state.
 */
package fr.lorrilor.evologintimeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order 1 must run first: it asserts the state before any TestHost.start, which Order 2 would end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigTest {
    @TempDir
    Path gameDir;

    @Test
    @Order(1)
    void loadingTheModWritesTheDefaultConfigThatTheGettersThenRead() throws Throwable {
        // Before loading, reading the spec value directly throws, while the accessors below still
        // give the defaults.
        assertThrows(IllegalStateException.class, EvoLoginTimeoutConfig.CONNECTION_TIMEOUT_SECONDS::get);
        assertEquals(300, EvoLoginTimeoutConfig.timeoutSeconds());
        assertEquals(1000, EvoLoginTimeoutConfig.minSummaryDurationMs());
        assertTrue(EvoLoginTimeoutConfig.patchNetty());
        assertFalse(EvoLoginTimeoutConfig.logPatch());

        // A null toml writes no file, so the mod creates the default file itself.
        String logs = TestHost.logs(() -> TestHost.start(gameDir, null));

        assertTrue(logs.contains("[EvoLoginTimeout] Loaded V9."), logs);
        String file = Files.readString(gameDir.resolve(TestHost.CONFIG));
        assertTrue(file.contains("[timeouts]") && file.contains("[logs]"), file);
        assertTrue(file.contains("# EN: Network timeout applied to client and server connections"), file);
        assertTrue(file.contains("connection_timeout_seconds = 300"), file);
        assertTrue(file.contains("log_full_exception = false"), file);
        assertEquals(300, EvoLoginTimeoutConfig.CONNECTION_TIMEOUT_SECONDS.get());
    }

    @Test
    @Order(2)
    void aPresentFileIsReadAndItsOutOfRangeValuesCorrected() throws Exception {
        // 45 s at 20 ticks a second gives 45 × 20 = 900 ticks and 45 × 1000 = 45000 ms.
        TestHost.start(gameDir, "[timeouts]\nconnection_timeout_seconds = 45\n[logs]\nlog_connection_patch = true\n");
        assertEquals(900, TimeoutPatcher.timeoutTicks());
        assertEquals(45000L, TimeoutPatcher.timeoutMillis());
        assertTrue(EvoLoginTimeoutConfig.logPatch());

        TestHost.start(gameDir, "[timeouts]\nconnection_timeout_seconds = 5\n[logs]\nmin_summary_duration_ms = \"soon\"\n");
        assertEquals(300, EvoLoginTimeoutConfig.timeoutSeconds());
        assertEquals(1000, EvoLoginTimeoutConfig.minSummaryDurationMs());
        assertTrue(Files.readString(gameDir.resolve(TestHost.CONFIG)).contains("connection_timeout_seconds = 300"));
    }
}
