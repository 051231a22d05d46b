package com.prilevik.railwaysuntold.worldgen.backend;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import dev.architectury.platform.Platform;

import org.slf4j.Logger;

/**
 * Registry of track backend providers and static facade over the active backend.
 *
 * The active backend is chosen in {@link #initialize(MinecraftServer)}:
 *   1. A world pinned to a backend keeps it; if that backend's mod is missing,
 *      track generation is disabled.
 *   2. Otherwise, a single installed backend is used directly.
 *   3. With several installed backends, the one named by the default_tracks
 *      config is used; if it names none of them, the first installed one is
 *      used and a warning is logged.
 *
 * When no backend can be used, the no-op backend stays active and all calls
 * return its defaults.
 */
public final class TrackBackends {
    private static final Logger LOGGER = LogUtils.getLogger();

    private record Provider(String id, String modId, Supplier<TrackBackend> factory) {}

    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();
    /** Seeded NoOp until a real backend has been configured during server start. */
    private static volatile TrackBackend active = NoopTrackBackend.INSTANCE;

    private TrackBackends() {}

    /** Register a backend provider. A later registration with the same id replaces the earlier one. */
    public static synchronized void register(
            String id, String modId, Supplier<TrackBackend> factory) {
        PROVIDERS.put(id, new Provider(id, modId, factory));
    }

    /**
     * Select and install the active backend. If no backend can be used we log
     * the error and leave the NoOp seeded above, so track generation disables
     * itself with no exception.
     */
    public static synchronized void initialize(MinecraftServer server) {
        active = NoopTrackBackend.INSTANCE;

        // Only backends whose mod is loaded are candidates.
        List<Provider> available = PROVIDERS.values().stream()
                .filter(p -> isModLoaded(p.modId()))
                .toList();

        // Track-material pinning: a world keeps the backend it was pinned to,
        // regardless of config. A legacy world (no pin yet) with existing
        // track adopts Create. A fresh world is unpinned and follows
        // config/detection below.
        TrackBackendSavedData pinData = TrackBackendSavedData.get(server.overworld());
        String pinnedId = pinData.pinnedBackendId();
        if (pinnedId == null && legacyWorldHasTrack(server)) {
            pinnedId = "create";
        }

        final Provider chosen;
        if (pinnedId != null) {
            String pid = pinnedId;
            Provider pinned = available.stream().filter(p -> p.id().equals(pid)).findFirst().orElse(null);
            if (pinned == null) {
                LOGGER.error("[TRACK-BACKEND] This world's track was generated with backend '{}', whose mod is no longer installed. Track generation is disabled; existing blocks are untouched. Reinstall the mod to resume generation.", pinnedId);
                return;
            }
            chosen = pinned;
            String configured = configuredBackendId();
            if (!configured.isEmpty() && !configured.equals(pinnedId)) {
                LOGGER.warn("[TRACK-BACKEND] Config default_tracks='{}' ignored: this world is pinned to '{}'.", configured, pinnedId);
            }
        } else {
            if (available.isEmpty()) {
                // Logged, never thrown.
                LOGGER.error("[TRACK-BACKEND] No supported rail mod found - track generation is disabled. Install Create to enable Railways Untold.");
                return;
            }
            if (available.size() == 1) {
                chosen = available.get(0);
            } else {
                String configured = configuredBackendId();
                Provider picked = available.stream()
                        .filter(p -> p.id().equals(configured))
                        .findFirst()
                        .orElse(null);
                if (picked == null) {
                    picked = available.get(0);
                    LOGGER.warn("[TRACK-BACKEND] Config default_tracks='{}' does not name an installed backend (available: {}); using '{}'.",
                            configured, available.stream().map(Provider::id).toList(), picked.id());
                }
                chosen = picked;
            }
        }

        TrackBackend selected;
        try {
            selected = chosen.factory().get();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("[TRACK-BACKEND] Failed to initialize backend '{}' - track generation is disabled: {}", chosen.id(), e.getMessage(), e);
            return;
        }
        active = selected;
        pinData.pin(selected.id());
        LOGGER.info("[TRACK-BACKEND] Active track backend: {}", selected.id());
        selected.onServerStarting(server);
    }

    /**
     * Legacy pin recovery: reports whether track placement has already been
     * initiated in this world. Returns false if the placement state can't be read.
     */
    private static boolean legacyWorldHasTrack(MinecraftServer server) {
        try {
            return TrackPlacementSavedData
                    .get(server.overworld()).isInitiated();
        } catch (RuntimeException e) {
            LOGGER.warn("[TRACK-BACKEND] Could not read placement state for legacy pin check: {}", e.getMessage());
            return false;
        }
    }

    /** Trimmed, lower-case config value; empty if the config can't be read. */
    private static String configuredBackendId() {
        try {
            return RailwaysUntoldConfig
                    .getDefaultTracksBackend().trim().toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The server stopped: no backend is active until the next server start selects one. */
    public static synchronized void reset() {
        active = NoopTrackBackend.INSTANCE;
    }

    public static TrackBackend active() {
        return active;
    }

    public static boolean hasActiveBackend() {
        return active != NoopTrackBackend.INSTANCE;
    }

    // Backend-owned curve policy.
    public static int minimumCurveRadius(int configuredRadius) { return active.minimumCurveRadius(configuredRadius); }
    public static int maximumCurveRadius(int configuredRadius) { return active.maximumCurveRadius(configuredRadius); }
    public static double maximumGrade(double configuredGrade) { return active.maximumGrade(configuredGrade); }
    public static boolean gradedCurves(boolean configured) { return active.gradedCurves(configured); }
    public static int slopeEndpointBlocks() { return active.slopeEndpointBlocks(); }
    public static int maximumGeneratedSegmentLength() { return active.maximumGeneratedSegmentLength(); }
    public static boolean forceLoadDeferredFootprints() { return active.forceLoadDeferredFootprints(); }
    public static int chunkRetentionDistance(int sharedDistance) {
        return active.chunkRetentionDistance(sharedDistance);
    }

    /**
     * Mod presence query - a direct {@code Platform.isModLoaded} check rather
     * than a backend method, since it answers whether any given mod is
     * installed, not anything about the active rail backend.
     */
    public static boolean isModPresent(String modId) {
        return isModLoaded(modId);
    }

    private static boolean isModLoaded(String modId) {
        return Platform.isModLoaded(modId);
    }

    // Registry queries (thin delegates).
    public static boolean isTrackBlock(BlockState state)                { return active.isTrackBlock(state); }
    public static boolean isDecorativeTrack(BlockState state)           { return active.isDecorativeTrack(state); }
    public static boolean isSupportBlock(BlockState state)              { return active.isSupportBlock(state); }

    // Block-entity hook.
    public static boolean isTrackBlockEntity(@Nullable Object blockEntity) {
        return active.isTrackBlockEntity(blockEntity);
    }

    // Obstacle contract.
    public static boolean isPositionProtectedFromClearing(
            ServerLevel level, BlockPos pos, BlockState state) {
        return active.isPositionProtectedFromClearing(level, pos, state);
    }

    public static boolean isPositionProtectedFromSupportPlacement(
            ServerLevel level, BlockPos pos, BlockState state) {
        return active.isPositionProtectedFromSupportPlacement(level, pos, state);
    }

    public static boolean shouldClearBelowTrack() {
        return active.shouldClearBelowTrack();
    }

    public static boolean canReplaceWithSupport(
            ServerLevel level, BlockPos pos, BlockState existing, BlockState replacement) {
        return active.canReplaceWithSupport(level, pos, existing, replacement);
    }

    // Support and placement lifecycle.
    public static void onTrackPlaced(ServerLevel level, BlockPos pos, BlockState state) {
        active.onTrackPlaced(level, pos, state);
    }

    public static void placeSupportsUnderStraight(
            ServerLevel level, BlockPos trackPos, Direction direction) {
        active.placeSupportsUnderStraight(level, trackPos, direction);
    }

    // State factories.
    @Nullable public static BlockState straightTrackState(Direction direction) {
        return active.straightTrackState(direction);
    }
    @Nullable public static BlockState diagonalTrackState(DiagonalDirection diagonal) {
        return active.diagonalTrackState(diagonal);
    }

    // Batching.
    public static void beginBatch() { active.beginBatch(); }
    public static void endBatch() { active.endBatch(); }
    public static boolean isBatchSuppressed() { return active.isBatchSuppressed(); }

    // Train query.
    public static int activeTrainCount() { return active.activeTrainCount(); }
    public static boolean hasActiveTrains() { return active.hasActiveTrains(); }

    // Placement.
    public static StraightPlacementResult placeStraight(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {
        // Non-auxiliary, with no head id.
        return active.placeStraight(level, start, end, direction, /*headId*/ null, /*aux*/ false);
    }

    /** Place a live-phase straight. {@code headId} is the worker that built it. */
    public static StraightPlacementResult placeStraight(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction,
            @Nullable UUID headId) {
        return active.placeStraight(level, start, end, direction, headId, /*aux*/ false);
    }

    /** Place an auxiliary straight. */
    public static StraightPlacementResult placeStraightAuxiliary(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction,
            @Nullable UUID headId) {
        return active.placeStraight(level, start, end, direction, headId, /*aux*/ true);
    }

    /** Place a bootstrap straight. */
    public static StraightPlacementResult placeBootstrapStraight(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {
        return active.placeBootstrapStraight(level, start, end, direction);
    }

    /** Bootstrap track half-width in blocks. */
    public static int bootstrapTrackRadius() {
        return active.bootstrapTrackRadius();
    }

    /** Place a live-phase straight's bare track blocks. */
    public static StraightPlacementResult placeStraightBare(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction,
            @Nullable UUID headId) {
        return active.placeStraightBare(level, start, end, direction, headId);
    }

    public static StraightPlacementResult placeStationStraight(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {
        return active.placeStationStraight(level, start, end, direction);
    }

    public static DiagonalPlacementResult placeDiagonal(
            ServerLevel level, BlockPos start, BlockPos end, DiagonalDirection diagonal,
            @Nullable UUID headId) {
        return active.placeDiagonal(level, start, end, diagonal, headId);
    }

    public static BezierConnectionResult placeCurve(ServerLevel level, BezierPlacementRequest request) {
        return active.placeCurve(level, request);
    }

    public static BezierConnectionResult placeDiagonalTransition(
            ServerLevel level, BlockPos start, BlockPos end,
            Direction cardinal, DiagonalDirection diagonal, boolean enteringDiagonal,
            @Nullable UUID headId, boolean auxiliary) {
        return active.placeDiagonalTransition(level, start, end,
                cardinal, diagonal, enteringDiagonal, headId, auxiliary);
    }

    public static boolean supportsNativeSwitches() {
        return active.supportsNativeSwitches();
    }

    public static NativeSwitchResult placeNativeSwitch(ServerLevel level, NativeSwitchRequest request) {
        return active.placeNativeSwitch(level, request);
    }

    @Nullable
    public static List<BlockPos> curveFootprint(Object connectionHandle, BlockPos origin) {
        return active.curveFootprint(connectionHandle, origin);
    }

    // Sub-facets.
    public static TrackGraphOps graph() { return active.graph(); }
    public static StationOps stations() { return active.stations(); }
}
