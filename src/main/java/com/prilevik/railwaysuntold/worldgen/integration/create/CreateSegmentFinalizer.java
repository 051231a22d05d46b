package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.prilevik.railwaysuntold.ServerTickHandler;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.DirectGraphConnector;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.PropagationSuppressor;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.DeferredConnectionManager;
import com.prilevik.railwaysuntold.worldgen.placement.SegmentFinalizer;
import com.prilevik.railwaysuntold.worldgen.placement.SoakDiagnostics;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * Finalizes curve segments by connecting tracks and naming stations.
 */
public final class CreateSegmentFinalizer {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Station naming retry configuration: Create only accepts the name once the station is on
    // the track graph, so the name is retried every few ticks until accepted or exhausted.
    private static final int MAX_STATION_NAME_RETRIES = 300;
    /**
     * 300 attempts two ticks apart is 600 ticks, which is 30 seconds at 20 ticks per second. The
     * EXHAUSTED message reports this figure.
     */
    private static final int STATION_NAME_RETRY_DELAY_TICKS = 2;

    private CreateSegmentFinalizer() {
    }

    /**
     * Finalize a curve segment: connect both track ends, or defer if they are not ready yet.
     *
     * @param level the server level
     * @param trackStart the start track position
     * @param trackEnd the end track position
     * @param curve the Bezier curve object
     */
    public static void finalizeConnection(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Object curve) {
        // Both chunks are only looked up if already loaded, so an end in an unloaded chunk gives a
        // null block entity and is never loaded from here.
        LevelChunk startChunk = ChunkCoordinateUtil.getLoadedChunk(level, trackStart);
        LevelChunk endChunk = ChunkCoordinateUtil.getLoadedChunk(level, trackEnd);
        BlockEntity startBE = startChunk != null ? startChunk.getBlockEntity(trackStart) : null;
        BlockEntity endBE = endChunk != null ? endChunk.getBlockEntity(trackEnd) : null;

        // The plan is made from whether both ends hold track block entities and whether any Create
        // train currently exists.
        SegmentFinalizer.FinalizePlan plan = SegmentFinalizer.plan(
            CreateTrackUtil.isTrackBlockEntity(startBE) && CreateTrackUtil.isTrackBlockEntity(endBE),
            !Create.RAILWAYS.trains.isEmpty());

        // Deferred work goes to DeferredConnectionManager, which takes over retrying the same
        // curve object.
        if (plan.action() == SegmentFinalizer.Action.DEFER) {
            DeferredConnectionManager.queueConnection(level, trackStart, trackEnd, curve);
            return;
        }

        // Suppress track propagation around the wiring unless a batch is already open.
        boolean ownsSuppressor = plan.suppressBracket() && !PropagationSuppressor.isSuppressed();
        if (ownsSuppressor) {
            PropagationSuppressor.beginBatch();
        }
        boolean wired;
        try {
            // The casts depend on the plan never returning a non-DEFER action unless both ends are
            // track block entities.
            wired = wireNow(level, trackStart, trackEnd, (TrackBlockEntity) startBE, (TrackBlockEntity) endBE, curve);
        } finally {
            if (ownsSuppressor) {
                PropagationSuppressor.endBatch();
            }
        }
        // A false result covers both a caught exception and a graph connection that reported
        // failure.
        if (!wired) {
            // Hand the same work to the deferred queue's retry tail.
            LOGGER.warn("[RailwaysUntold/SegmentFinalizer] Synchronous wiring incomplete for {} -> {}, handing to deferred retry tail",
                trackStart, trackEnd);
            DeferredConnectionManager.queueConnection(level, trackStart, trackEnd, curve);
        }
    }

    // Adds the connection to both track block entities and mirrors it into the track graph.
    // Returns false if wiring failed or the graph connection did not succeed.
    private static boolean wireNow(ServerLevel level, BlockPos trackStart, BlockPos trackEnd,
                                   TrackBlockEntity startBE, TrackBlockEntity endBE, Object curve) {
        // Runtime errors from the cast or from Create are caught and turned into false, so the
        // caller queues a retry instead of aborting.
        try {
            BezierConnection bezierConnection = (BezierConnection) curve;
            startBE.addConnection(bezierConnection);
            // The end block entity gets the connection's secondary(), which is the same curve seen
            // from the other end.
            endBE.addConnection(bezierConnection.secondary());
            // Mirror the wiring into the graph immediately.
            return DirectGraphConnector.connectBezierDirect(level, trackStart, trackEnd, curve);
        } catch (RuntimeException e) {
            LOGGER.error("[RailwaysUntold/SegmentFinalizer] Error wiring connection {} -> {}: {}",
                trackStart, trackEnd, e.getMessage());
            return false;
        }
    }

    /**
     * Finalize a station block's name once Create recognizes it as part of the graph.
     *
     * @param level the server level
     * @param stationPos the station's position
     * @param stationName the name to set
     */
    public static void finalizeStationName(ServerLevel level, BlockPos stationPos, String stationName) {
        // Counting starts at 0. Even the first attempt runs two ticks later, never on the calling
        // tick.
        scheduleStationNameAttempt(level, stationPos, stationName, 0);
    }

    private static void scheduleStationNameAttempt(ServerLevel level, BlockPos stationPos, String stationName, int attempt) {
        // Each attempt schedules the next one from inside its callback. Retries therefore do not
        // grow the stack, and each call has at most one attempt waiting at a time.
        ServerTickHandler.scheduleDelayed(() -> {
            LevelChunk chunk = ChunkCoordinateUtil.getLoadedChunk(level, stationPos);
            // The block entity is read only once the chunk is known to be loaded. A missing chunk
            // yields loaded=false and present=false.
            BlockEntity blockEntity = chunk != null ? level.getBlockEntity(stationPos) : null;
            boolean loaded = chunk != null;
            boolean present = blockEntity != null;
            boolean isStation = blockEntity instanceof StationBlockEntity;
            boolean accepted = false;
            if (isStation) {
                StationBlockEntity station = (StationBlockEntity) blockEntity;

                boolean entityTicking = level.isPositionEntityTicking(stationPos);
                // Diagnostics log only the first and the last attempt (0 and 299), which keeps log
                // volume fixed per station.
                if (SoakDiagnostics.isEnabled() && (attempt == 0 || attempt == MAX_STATION_NAME_RETRIES - 1)) {
                    TrackTargetingBehaviour<GlobalStation> targeting = station.edgePoint;
                    boolean validTrack = targeting != null && targeting.hasValidTrack();
                    LOGGER.info("[SOAK-STATION-GRAPH] pos={} attempt={} entityTicking={} target={} validTrack={} edgePoint={} graphLocation={}",
                        stationPos, attempt, entityTicking,
                        targeting == null ? null : targeting.getGlobalPosition(),
                        validTrack,
                        targeting == null ? null : targeting.getEdgePoint(),
                        validTrack ? targeting.determineGraphLocation() : null);
                }

                // Outside entity-ticking range the targeting behaviour isn't ticked by the world,
                // so tick it here until the station has bound to an edge point.
                if (!entityTicking && station.edgePoint != null && station.edgePoint.getEdgePoint() == null) {
                    station.edgePoint.tick();
                }

                // updateName reports whether Create accepted the name. This result decides whether
                // to retry.
                accepted = station.updateName(stationName);
            }

            // The decision is always made, including when the chunk or block entity is absent;
            // decideNameAttempt sorts out those cases.
            switch (SegmentFinalizer.decideNameAttempt(loaded, present, isStation, accepted,
                    attempt, MAX_STATION_NAME_RETRIES)) {
                // blockEntity is dereferenced here, which relies on WRONG_BLOCK being returned
                // only when a block entity is present.
                case WRONG_BLOCK -> LOGGER.warn("[RailwaysUntold/SegmentFinalizer] Failed to update station name: block entity at {} is {}, not a StationBlockEntity",
                    stationPos, blockEntity.getClass().getName());
                case RETRY -> scheduleStationNameAttempt(level, stationPos, stationName, attempt + 1);
                case EXHAUSTED -> LOGGER.warn("[RailwaysUntold/SegmentFinalizer] Station at {} did not accept name '{}' after {} attempts ({}s) - not on the track graph; keeping its default name",
                    stationPos, stationName, MAX_STATION_NAME_RETRIES,
                    MAX_STATION_NAME_RETRIES * STATION_NAME_RETRY_DELAY_TICKS / 20);
                default -> {
                    // Nothing further to do.
                }
            }
        }, STATION_NAME_RETRY_DELAY_TICKS);
    }
}
