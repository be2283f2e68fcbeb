/*
 * Swaps the Netty idle-state handlers on Minecraft connections for read timeouts of the configured
 * length, and tracks each channel from first contact to close so one summary line can be logged.
 * patch, updateListener and logException each create or update a per-channel ConnectionInfo in a
 * shared concurrent map keyed by Channel. logInactive removes that entry and decides whether to
 * print it, so any later call for the same channel starts a fresh entry. The phase is inferred
 * from text the callers pass in (patch reasons and listener class names), not from protocol state.
 * The vanilla-timeout log helpers keep a set of phases already reported, so each phase is logged
 * once per process.
 */
package fr.lorrilor.evologintimeout;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

public final class TimeoutPatcher {
    /**
     * Name of the fallback handler added when no idle handler is found; patch skips it when
     * collecting handlers to replace.
     */
    private static final String EVO_HANDLER = "evologintimeout_idle";
    /**
     * Phase names already logged by logVanillaTimeoutPatchOnce; entries are never removed.
     */
    private static final Set<String> LOGGED_VANILLA_PATCHES = ConcurrentHashMap.newKeySet();
    private static final Map<Channel, ConnectionInfo> CONNECTIONS = new ConcurrentHashMap<>();

    private TimeoutPatcher() {
    }

    /**
     * The floor of 20 ticks applies only below one second. Within the config range of 30..900 the
     * result is 600..18000, for example 300 s gives 6000.
     */
    public static int timeoutTicks() {
        return Math.max(20, EvoLoginTimeoutConfig.timeoutSeconds() * 20);
    }

    /**
     * Multiplies as long, so the result does not depend on int range; 300 gives 300000 ms.
     */
    public static long timeoutMillis() {
        return Math.max(1000L, EvoLoginTimeoutConfig.timeoutSeconds() * 1000L);
    }

    /**
     * The reason and its phase are recorded before any pipeline work, so the summary shows them
     * even if patching fails.
     */
    public static void patch(Channel channel, String reason) {
        if (channel == null || !EvoLoginTimeoutConfig.patchNetty()) return;
        ConnectionInfo info = info(channel);
        info.lastPatchReason = reason;
        info.markPhase(reason);
        try {
            int seconds = EvoLoginTimeoutConfig.timeoutSeconds();
            ChannelPipeline pipeline = channel.pipeline();
            boolean replaced = false;
            // Names are collected first and replaced in a second loop, so the pipeline is not
            // changed while it is being iterated. ReadTimeoutHandler is itself an
            // IdleStateHandler, so handlers installed by an earlier call under their original
            // names are collected and replaced again with the current timeout.
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                if (entry.getValue() instanceof IdleStateHandler && !EVO_HANDLER.equals(entry.getKey())) {
                    names.add(entry.getKey());
                }
            }
            for (String name : names) {
                try {
                    // Keeps the original name so other code looking the handler up by name still
                    // finds it. A read timeout closes the connection once the peer stops sending.
                    pipeline.replace(name, name, new ReadTimeoutHandler(seconds, TimeUnit.SECONDS));
                    replaced = true;
                } catch (Throwable replaceError) {
                    if (EvoLoginTimeoutConfig.logDisconnect()) {
                        EvoLoginTimeout.LOGGER.warn("[EvoLoginTimeout] Could not replace Netty idle handler '{}': {}", name, replaceError.toString());
                    }
                }
            }
            // Adds the fallback only when nothing was replaced and none is present yet, so
            // repeated calls add at most one extra handler.
            if (!replaced && pipeline.get(EVO_HANDLER) == null) {
                // addFirst puts it at the head of the pipeline, so inbound reads reach it before
                // any other handler.
                pipeline.addFirst(EVO_HANDLER, new ReadTimeoutHandler(seconds, TimeUnit.SECONDS));
            }
            // Set even when some replacements failed, as long as the loop and the fallback
            // completed without throwing.
            info.nettyPatched = true;
            if (EvoLoginTimeoutConfig.logPatch()) {
                EvoLoginTimeout.LOGGER.info("[EvoLoginTimeout] Applied {}s Netty timeout to {} ({})", seconds, safeRemote(channel), reason);
            }
        } catch (Throwable t) {
            // Storing the error makes logInactive report this connection as failed.
            info.error = cleanReason(t);
            EvoLoginTimeout.LOGGER.warn("[EvoLoginTimeout] Failed to patch connection timeout for {}: {}", safeRemote(channel), t.toString());
            if (EvoLoginTimeoutConfig.logFullException()) {
                EvoLoginTimeout.LOGGER.warn("[EvoLoginTimeout] Full patch error", t);
            }
        }
    }

    public static void updateListener(Channel channel, PacketListener listener) {
        if (channel == null) return;
        ConnectionInfo info = info(channel);
        // A simple name that contains LOGIN, CONFIGURATION, COMMON, GAME or PLAY, ignoring case,
        // moves the phase. A null listener is stored as "unknown", which leaves the phase
        // unchanged.
        String listenerName = listener == null ? "unknown" : listener.getClass().getSimpleName();
        info.listener = listenerName;
        info.markPhase(listenerName);
    }

    public static void logVanillaTimeoutPatch(String phase) {
        logVanillaTimeoutPatchOnce(phase);
    }

    public static void logVanillaTimeoutPatchOnce(String phase) {
        if (!EvoLoginTimeoutConfig.logStartupPatches()) return;
        // add returns true only for a phase not yet in the concurrent set, so concurrent callers
        // log each phase at most once.
        if (LOGGED_VANILLA_PATCHES.add(phase)) {
            EvoLoginTimeout.LOGGER.info("[EvoLoginTimeout] Patched vanilla {} timeout to {}s / {} ticks / {} ms",
                    phase, EvoLoginTimeoutConfig.timeoutSeconds(), timeoutTicks(), timeoutMillis());
        }
    }

    /**
     * Logs only and never touches ConnectionInfo. Reasons that match the noisy-encoder patterns
     * are dropped unless they are enabled in config.
     */
    public static void logDisconnect(String phase, Object reason) {
        if (!EvoLoginTimeoutConfig.logDisconnect()) return;
        String msg = stringify(reason);
        if (isNoisyEncoder(msg) && !EvoLoginTimeoutConfig.logNoisyEncoderErrors()) return;
        EvoLoginTimeout.LOGGER.warn("[EvoLoginTimeout] {} disconnect reason: {}", phase, msg);
    }

    public static void logException(Channel channel, Throwable throwable) {
        if (channel == null || throwable == null) return;
        ConnectionInfo info = info(channel);
        // The error is stored before the logging checks, so the closing summary still shows
        // status=failed when the immediate warning is turned off.
        info.error = cleanReason(throwable);
        if (!EvoLoginTimeoutConfig.logDisconnect()) return;
        if (isNoisyEncoder(info.error) && !EvoLoginTimeoutConfig.logNoisyEncoderErrors()) return;
        EvoLoginTimeout.LOGGER.warn("[EvoLoginTimeout] Connection problem from {} | phase={} | reason={}",
                safeRemote(channel), info.phase, info.error);
        if (EvoLoginTimeoutConfig.logFullException()) {
            EvoLoginTimeout.LOGGER.warn("[EvoLoginTimeout] Full connection exception", throwable);
        }
    }

    public static void logInactive(Channel channel) {
        if (channel == null) return;
        // Removing first drops the entry even when summaries are disabled; a channel with no entry
        // logs nothing.
        ConnectionInfo info = CONNECTIONS.remove(channel);
        if (info == null || !EvoLoginTimeoutConfig.logSummary()) return;
        // Clamped at 0 in case the wall clock moved backwards after the entry was created.
        long elapsedMs = Math.max(0L, System.currentTimeMillis() - info.startedAtMs);
        String status = info.error == null ? "closed" : "failed";
        if (info.error == null) {
            // A clean close that stayed in HANDSHAKE for 400 ms is below the default 1000 and is
            // skipped unless short-handshake summaries are on. Failed connections are always
            // printed.
            boolean shortHandshake = "HANDSHAKE".equals(info.phase) && elapsedMs < EvoLoginTimeoutConfig.minSummaryDurationMs();
            if (shortHandshake && !EvoLoginTimeoutConfig.logShortHandshakeSummary()) return;
        }
        // Duration is printed in seconds with one decimal and the ROOT locale, so 1234 ms prints
        // as 1.2 whatever the system locale.
        EvoLoginTimeout.LOGGER.info("[EvoLoginTimeout] Connection summary | remote={} | status={} | phase={} | listener={} | duration={}s | nettyPatched={} | lastPatch={}{}",
                safeRemote(channel), status, info.phase, info.listener,
                String.format(Locale.ROOT, "%.1f", elapsedMs / 1000.0), info.nettyPatched, info.lastPatchReason,
                info.error == null ? "" : " | reason=" + info.error);
    }

    private static ConnectionInfo info(Channel channel) {
        // computeIfAbsent creates the entry only on first contact; that moment sets startedAtMs
        // and the stored remote address.
        return CONNECTIONS.computeIfAbsent(channel, c -> new ConnectionInfo(safeRemote(c)));
    }

    /**
     * Returns "unknown" when the address is null or reading it throws, so log calls never fail on
     * a closed channel.
     */
    private static String safeRemote(Channel channel) {
        try {
            SocketAddress remote = channel.remoteAddress();
            return remote == null ? "unknown" : String.valueOf(remote);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * A Component is flattened to its plain text; other objects, including null, go through
     * String.valueOf, which is also the fallback if getString throws.
     */
    private static String stringify(Object reason) {
        try {
            if (reason instanceof Component component) return component.getString();
            return String.valueOf(reason);
        } catch (Throwable ignored) {
            return String.valueOf(reason);
        }
    }

    /**
     * A blank message yields only the type; for example, an IOException with "Connection reset"
     * becomes "IOException: Connection reset". Line breaks become spaces to keep the log on one
     * line.
     */
    private static String cleanReason(Throwable throwable) {
        String type = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) return type;
        return type + ": " + message.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Plain substring checks applied both to stringified disconnect reasons and to cleanReason
     * output.
     */
    private static boolean isNoisyEncoder(String msg) {
        if (msg == null) return false;
        return msg.contains("unknown packet")
                || msg.contains("Pipeline has no outbound protocol configured")
                || msg.contains("ClientboundDisconnectPacket")
                || msg.contains("clientbound/minecraft:disconnect");
    }

    /**
     * Per-channel record read by logInactive. Its fields start at HANDSHAKE, "unknown" and "none"
     * until the patch and listener calls update them.
     */
    private static final class ConnectionInfo {
        final String remote;
        final long startedAtMs = System.currentTimeMillis();
        String phase = "HANDSHAKE";
        String listener = "unknown";
        String lastPatchReason = "none";
        String error;
        boolean nettyPatched;

        ConnectionInfo(String remote) {
            this.remote = remote;
        }

        /**
         * The first match wins, checked in order: text containing LOGIN becomes LOGIN even if it
         * also contains PLAY. Text matching nothing leaves the phase unchanged, and CHANNELACTIVE
         * resets it to HANDSHAKE.
         */
        void markPhase(String text) {
            if (text == null) return;
            String upper = text.toUpperCase(Locale.ROOT);
            if (upper.contains("LOGIN")) phase = "LOGIN";
            else if (upper.contains("CONFIGURATION")) phase = "CONFIGURATION";
            else if (upper.contains("COMMON")) phase = "COMMON";
            else if (upper.contains("GAME") || upper.contains("PLAY")) phase = "PLAY";
            else if (upper.contains("CHANNELACTIVE")) phase = "HANDSHAKE";
        }
    }
}
