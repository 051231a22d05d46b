package com.prilevik.railwaysuntold.worldgen.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * The running {@link TrackExpansionOrchestrator} of each level. Registered when a network starts
 * or is restored, read by the tick handler, chunk-load expander, blocks and diagnostics, and
 * cleared when the server stops.
 */
public final class TrackPlacerRegistry {

    private static final Map<ServerLevel, TrackExpansionOrchestrator> ORCHESTRATORS = new ConcurrentHashMap<>();

    private TrackPlacerRegistry() {
    }

    @Nullable
    public static TrackExpansionOrchestrator get(ServerLevel level) {
        return ORCHESTRATORS.get(level);
    }

    public static void register(ServerLevel level, TrackExpansionOrchestrator orchestrator) {
        ORCHESTRATORS.put(level, orchestrator);
    }

    /** Every registered orchestrator. */
    public static List<TrackExpansionOrchestrator> all() {
        return new ArrayList<>(ORCHESTRATORS.values());
    }

    public static void clear() {
        ORCHESTRATORS.clear();
    }
}
