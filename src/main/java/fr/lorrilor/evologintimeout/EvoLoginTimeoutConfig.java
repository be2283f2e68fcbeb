/*
 * Declares the settings for the connection timeout and the connection diagnostics as a NeoForge
 * config spec, built once in the static initializer and split into a timeouts section and a logs
 * section. Each static accessor reads one value and returns a hard-coded fallback when the read
 * throws. Every fallback equals the default declared in the builder, so callers such as
 * TimeoutPatcher get the same behaviour whether or not the file has been loaded. The accessors are
 * the only way the rest of the code reads these settings, and none of them throws.
 */
package fr.lorrilor.evologintimeout;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class EvoLoginTimeoutConfig {
    /**
     * Assigned last in the static block, after every value below is defined, and registered by
     * EvoLoginTimeout.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Limited to 30..900 seconds. TimeoutPatcher multiplies it into ticks (×20) and milliseconds
     * (×1000), so the default 300 gives 6000 ticks and 300000 ms.
     */
    public static final ModConfigSpec.IntValue CONNECTION_TIMEOUT_SECONDS;

    /**
     * When false, TimeoutPatcher.patch returns at once and records nothing for the channel.
     */
    public static final ModConfigSpec.BooleanValue PATCH_NETTY_IDLE_HANDLER;

    public static final ModConfigSpec.BooleanValue LOG_STARTUP_PATCHES;
    public static final ModConfigSpec.BooleanValue LOG_CONNECTION_SUMMARY;
    public static final ModConfigSpec.BooleanValue LOG_CONNECTION_PATCH;
    /**
     * Only consulted for connections that closed without an error while still in the HANDSHAKE
     * phase and before MIN_SUMMARY_DURATION_MS had elapsed.
     */
    public static final ModConfigSpec.BooleanValue LOG_SHORT_HANDSHAKE_SUMMARY;
    /**
     * Limited to 0..60000 ms. With 0, no elapsed time is below the limit, so no clean HANDSHAKE
     * close is ever hidden.
     */
    public static final ModConfigSpec.IntValue MIN_SUMMARY_DURATION_MS;
    public static final ModConfigSpec.BooleanValue LOG_DISCONNECT_REASON;
    /**
     * Controls messages matched by TimeoutPatcher.isNoisyEncoder; when false, those are dropped
     * from both disconnect and exception logging.
     */
    public static final ModConfigSpec.BooleanValue LOG_NOISY_ENCODER_ERRORS;
    /**
     * Adds a second warning carrying the whole Throwable after the one-line message; it does not
     * replace that message.
     */
    public static final ModConfigSpec.BooleanValue LOG_FULL_EXCEPTION;

    static {
        // push opens a TOML table and every define until the matching pop lands in it, so keys end
        // up as timeouts.connection_timeout_seconds and logs.log_connection_summary.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("timeouts");
        CONNECTION_TIMEOUT_SECONDS = b
                .comment(
                        "FR: Timeout reseau applique aux connexions client et serveur pendant LOGIN / CONFIGURATION / PLAY.",
                        "EN: Network timeout applied to client and server connections during LOGIN / CONFIGURATION / PLAY.",
                        "Recommended for big modpacks: 240 to 300 seconds. Default: 300."
                )
                .defineInRange("connection_timeout_seconds", 300, 30, 900);
        PATCH_NETTY_IDLE_HANDLER = b
                .comment(
                        "FR: Remplace le IdleStateHandler de Netty sur le client et le serveur.",
                        "EN: Replaces Netty IdleStateHandler on client and server connections."
                )
                .define("patch_netty_idle_handler", true);
        b.pop();

        b.push("logs");
        LOG_STARTUP_PATCHES = b
                .comment(
                        "FR: Log une seule fois les patchs vanilla appliques. Recommande: true.",
                        "EN: Logs vanilla timeout patches only once. Recommended: true."
                )
                .define("log_startup_patches", true);
        LOG_CONNECTION_SUMMARY = b
                .comment(
                        "FR: Affiche un resume propre quand une connexion se ferme.",
                        "EN: Prints a clean summary when a connection closes."
                )
                .define("log_connection_summary", true);
        LOG_CONNECTION_PATCH = b
                .comment(
                        "FR: Log chaque application Netty. A laisser false pour eviter le spam.",
                        "EN: Logs every Netty patch. Keep false to avoid spam."
                )
                .define("log_connection_patch", false);
        LOG_SHORT_HANDSHAKE_SUMMARY = b
                .comment(
                        "FR: Affiche les petites connexions qui se ferment directement en HANDSHAKE. Souvent ce sont des ping, scans ou tentatives qui ne vont pas jusqu au login. Recommande: false.",
                        "EN: Logs short HANDSHAKE-only connections. Often pings, scans or attempts that never reach login. Recommended: false."
                )
                .define("log_short_handshake_summary", false);
        MIN_SUMMARY_DURATION_MS = b
                .comment(
                        "FR: Duree minimum avant d afficher un resume de connexion fermee sans erreur. 1000 = masque les connexions instantanees.",
                        "EN: Minimum duration before logging a clean closed connection summary. 1000 hides instant closes."
                )
                .defineInRange("min_summary_duration_ms", 1000, 0, 60000);
        LOG_DISCONNECT_REASON = b
                .comment(
                        "FR: Log les vraies erreurs de connexion.",
                        "EN: Logs real connection errors."
                )
                .define("log_disconnect_reason", true);
        LOG_NOISY_ENCODER_ERRORS = b
                .comment(
                        "FR: Log aussi les erreurs secondaires du type unknown packet disconnect. Recommande: false.",
                        "EN: Also logs secondary encoder errors like unknown disconnect packet. Recommended: false."
                )
                .define("log_noisy_encoder_errors", false);
        LOG_FULL_EXCEPTION = b
                .comment(
                        "FR: Affiche la stacktrace complete. A activer seulement pour debug.",
                        "EN: Print full stacktrace. Enable only for debugging."
                )
                .define("log_full_exception", false);
        b.pop();

        // Must run after the last pop; building with an open push would leave the sections
        // unbalanced.
        SPEC = b.build();
    }

    /**
     * Holds only static state, so it is never instantiated.
     */
    private EvoLoginTimeoutConfig() {
    }

    /**
     * Catches Throwable rather than one exception type, so any failure to read yields the default
     * 300 instead of reaching the networking code that calls it.
     */
    public static int timeoutSeconds() {
        try {
            return CONNECTION_TIMEOUT_SECONDS.get();
        } catch (Throwable ignored) {
            return 300;
        }
    }

    public static boolean patchNetty() {
        try {
            return PATCH_NETTY_IDLE_HANDLER.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean logStartupPatches() {
        try {
            return LOG_STARTUP_PATCHES.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean logSummary() {
        try {
            return LOG_CONNECTION_SUMMARY.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean logPatch() {
        try {
            return LOG_CONNECTION_PATCH.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean logShortHandshakeSummary() {
        try {
            return LOG_SHORT_HANDSHAKE_SUMMARY.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The fallback 1000 matches the declared default, so instant HANDSHAKE closes stay hidden even
     * when the value cannot be read.
     */
    public static int minSummaryDurationMs() {
        try {
            return MIN_SUMMARY_DURATION_MS.get();
        } catch (Throwable ignored) {
            return 1000;
        }
    }

    public static boolean logDisconnect() {
        try {
            return LOG_DISCONNECT_REASON.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static boolean logNoisyEncoderErrors() {
        try {
            return LOG_NOISY_ENCODER_ERRORS.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean logFullException() {
        try {
            return LOG_FULL_EXCEPTION.get();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
