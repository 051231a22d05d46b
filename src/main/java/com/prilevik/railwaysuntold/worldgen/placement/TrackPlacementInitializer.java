package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Restores a started network when the server starts: if the overworld's placement data says the
 * network was initiated, an orchestrator is built from it (its heads come back from the saved
 * data) and registered, and the soak diagnostics learn that the heads are ready. On stop the
 * heads are saved and the per-session state is dropped.
 */
public final class TrackPlacementInitializer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private TrackPlacementInitializer() {
    }

    public static void registerFabric() {
        ServerLifecycleEvents.SERVER_STARTING.register(SoakDiagnostics::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(TrackPlacementInitializer::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(TrackPlacementInitializer::onServerStopping);
    }

    static void onServerStarted(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        TrackExpansionOrchestrator orchestrator = restore(overworld);
        if (orchestrator != null) {
            LOGGER.info("[TRACK-INIT] Restored track network: {} active heads",
                orchestrator.getHeadManager().getActiveHeads().size());
        }
        SoakDiagnostics.onHeadsInitialized(server);
    }

    /**
     * Builds and registers the level's orchestrator from its saved placement data when the network
     * was started there; null when it wasn't (or one is registered already).
     */
    static TrackExpansionOrchestrator restore(ServerLevel level) {
        if (TrackPlacerRegistry.get(level) != null) return null;
        TrackPlacementSavedData savedData = TrackPlacementSavedData.get(level);
        if (!savedData.isInitiated()) return null;
        Direction initial = savedData.getInitialTrackDirection() != null
            ? savedData.getInitialTrackDirection() : Direction.NORTH;
        TrackExpansionOrchestrator orchestrator = new TrackExpansionOrchestrator(
            level, RailwaysUntoldConfig.getDefault(), initial, savedData, level.getSharedSpawnPos());
        TrackPlacerRegistry.register(level, orchestrator);
        return orchestrator;
    }

    static void onServerStopping(MinecraftServer server) {
        for (TrackExpansionOrchestrator orchestrator : TrackPlacerRegistry.all()) {
            orchestrator.save();
        }
        TrackPlacerRegistry.clear();
        ConnectedBoundaryTracker.clearAll();
        AutoLoadController.reset(server);
    }
}
