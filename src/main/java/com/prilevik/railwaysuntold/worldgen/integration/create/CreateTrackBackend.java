/*
 * Binds the pipeline's track-backend contract to Create by forwarding nearly every call to a
 * Create-specific placer or utility, with two nested stateless wrappers doing the same for
 * track-graph and station operations. The only logic of its own is in placeDiagonalTransition,
 * which picks one half of a 45-degree S-curve, extracts its segment data and footprint, and
 * records the result with the boundary tracker. Batch calls map onto the static
 * PropagationSuppressor, the same switch CreateSegmentFinalizer checks before opening its own
 * batch. Connection and station-name finalizing both end in CreateSegmentFinalizer.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.simibubi.create.Create;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.BackendCapabilities;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.BezierSegmentData;
import com.prilevik.railwaysuntold.worldgen.backend.DiagonalPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.StationOps;
import com.prilevik.railwaysuntold.worldgen.backend.StationPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackend;
import com.prilevik.railwaysuntold.worldgen.backend.TrackEnsureResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackGraphOps;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.BezierSegmentExtractor;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.DirectGraphConnector;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.PropagationSuppressor;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.TrackMergeUtil;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphRepairQueue;
import com.prilevik.railwaysuntold.worldgen.integration.railway.RailwayModCompat;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The {@link TrackBackend} implementation that binds the pipeline to Create.
 * It is a facade only: every operation delegates to a Create-touching utility.
 */
public final class CreateTrackBackend implements TrackBackend {

    /**
     * All seven capability flags are true, and this single instance is returned by every
     * capabilities() call.
     */
    private static final BackendCapabilities CAPABILITIES =
        new BackendCapabilities(true, true, true, true, true, true, true);

    /**
     * Both ops objects are built once per backend and handed out by graph() and stations(); they
     * have no fields, so callers may share them freely.
     */
    private final TrackGraphOps graphOps = new CreateGraphOps();
    private final StationOps stationOps = new CreateStationOps();

    @Override
    public String id() {
        // The backend id and the mod id are both "create", the same namespace CreateBlockLoader
        // prefixes onto block ids.
        return "create";
    }

    @Override
    public String modId() {
        return "create";
    }

    @Override
    public BackendCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public void onServerStarting(MinecraftServer server) {
        // Server start does nothing beyond initializing RailwayModCompat.
        RailwayModCompat.initialize();
    }

    @Override
    public StraightPlacementResult placeStraight(ServerLevel level, BlockPos start, BlockPos end,
                                                 Direction direction, @Nullable UUID headId,
                                                 boolean forkTrunkAuxiliary) {
        // The auxiliary flag only selects which StraightTrackPlacer entry point runs; both receive
        // identical arguments.
        return forkTrunkAuxiliary
            ? StraightTrackPlacer.placeAuxiliary(level, start, end, direction, headId)
            : StraightTrackPlacer.place(level, start, end, direction, headId);
    }

    @Override
    public StraightPlacementResult placeStraightBare(ServerLevel level, BlockPos start, BlockPos end,
                                                     Direction direction, @Nullable UUID headId) {
        // The bare variant has no auxiliary switch and always goes through placeBare.
        return StraightTrackPlacer.placeBare(level, start, end, direction, headId);
    }

    @Override
    public DiagonalPlacementResult placeDiagonal(ServerLevel level, BlockPos start, BlockPos end,
                                                 DiagonalDirection diagonal, @Nullable UUID headId) {
        return DiagonalStraightTrackPlacer.place(level, start, end, diagonal, headId);
    }

    @Override
    public BezierConnectionResult placeCurve(ServerLevel level, BezierPlacementRequest request) {
        return BezierConnectionPlacer.place(level, request);
    }

    @Override
    public BezierConnectionResult placeDiagonalTransition(ServerLevel level, BlockPos start, BlockPos end,
                                                          Direction cardinal, DiagonalDirection diagonal,
                                                          boolean enteringDiagonal,
                                                          @Nullable UUID headId, boolean auxiliary) {
        // Entering a diagonal places the first curve from the cardinal start toward the diagonal
        // end; leaving one places the second curve, whose arguments swap to diagonal-then-cardinal
        // because the start now sits on the diagonal side.
        Object curve45 = enteringDiagonal
            ? SCurve45TrackPlacer.placeFirst45Curve(level, start, cardinal, end, diagonal)
            : SCurve45TrackPlacer.placeSecond45Curve(level, start, diagonal, end, cardinal);
        // A null curve means placement failed; returning here keeps the boundary tracker from
        // recording a segment that does not exist.
        if (curve45 == null) {
            return BezierConnectionResult.failure();
        }
        // Segment data comes from the same curve handle that is returned in the success result, so
        // the two always describe one curve.
        List<BezierSegmentData> segments = BezierSegmentExtractor.extractSegments(curve45);
        BoundarySegmentData.ConnectionType kind = BoundarySegmentData.ConnectionType.BEZIER;
        // The footprint may be null, since curveFootprint is nullable, and is passed to the
        // tracker unchanged.
        List<BlockPos> footprint = curveFootprint(curve45, start);
        // Auxiliary transitions are confirmed through a separate tracker entry point; otherwise
        // start, end, kind, footprint and head id are identical.
        if (auxiliary) {
            ConnectedBoundaryTracker.confirmAuxiliarySegment(level, start, end, kind, footprint, headId);
        } else {
            ConnectedBoundaryTracker.confirmSegment(level, start, end, kind, footprint, headId);
        }
        return BezierConnectionResult.success(curve45, segments);
    }

    @Override
    @Nullable
    public List<BlockPos> curveFootprint(Object connectionHandle, BlockPos start) {
        // Delegates to the Bezier placer's position extraction, which may yield null for a handle
        // it cannot read.
        return BezierConnectionPlacer.extractCurvePositions(connectionHandle, start);
    }

    @Override
    @Nullable
    public BlockState straightTrackState(Direction direction) {
        // Returns null when no straight track state is available for this direction.
        return CreateTrackUtil.getStraightTrack(direction);
    }

    @Override
    @Nullable
    public BlockState diagonalTrackState(DiagonalDirection diagonal) {
        return CreateTrackUtil.getDiagonalTrack(diagonal);
    }

    @Override
    public boolean isTrackBlock(BlockState state) {
        return CreateTrackUtil.isTrackBlock(state);
    }

    @Override
    public boolean isDecorativeTrack(BlockState state) {
        // "Decorative" track is mapped onto Create's fake track check.
        return CreateTrackUtil.isFakeTrack(state);
    }

    @Override
    public boolean isSupportBlock(BlockState state) {
        // Support blocks are identified as girders.
        return CreateTrackUtil.isGirderBlock(state);
    }

    @Override
    public boolean isTrackBlockEntity(@Nullable Object blockEntity) {
        return CreateTrackUtil.isTrackBlockEntity(blockEntity);
    }

    @Override
    public void onTrackPlaced(ServerLevel level, BlockPos pos, BlockState state) {
        // Placing a track triggers Create's track propagator for that position and state.
        CreateTrackUtil.triggerTrackPropagator(level, pos, state);
    }

    @Override
    public void placeSupportsUnderStraight(ServerLevel level, BlockPos trackPos, Direction direction) {
        CreateTrackUtil.placeGirdersUnderStraightTrack(level, trackPos, direction);
    }

    @Override
    public void beginBatch() {
        // Begin and end must be paired by the caller; while a batch is open,
        // CreateSegmentFinalizer sees isSuppressed() as true and skips opening and closing its own
        // bracket.
        PropagationSuppressor.beginBatch();
    }

    @Override
    public void endBatch() {
        PropagationSuppressor.endBatch();
    }

    @Override
    public boolean isBatchSuppressed() {
        return PropagationSuppressor.isSuppressed();
    }

    @Override
    public int activeTrainCount() {
        // Counts trains in Create's global railway manager; CreateSegmentFinalizer plans from
        // whether this same collection is empty.
        return Create.RAILWAYS.trains.size();
    }

    @Override
    public TrackGraphOps graph() {
        return graphOps;
    }

    @Override
    public StationOps stations() {
        return stationOps;
    }

    /**
     * Graph operations forwarded to DirectGraphConnector, TrackMergeUtil, GraphRepairQueue and
     * CreateSegmentFinalizer.
     */
    private static final class CreateGraphOps implements TrackGraphOps {

        @Override
        public boolean connectStraightDirect(ServerLevel level, BlockPos segmentStart, BlockPos segmentEnd,
                                             Direction trackDirection) {
            return DirectGraphConnector.connectStraightDirect(level, segmentStart, segmentEnd, trackDirection);
        }

        @Override
        public boolean connectStraightSegmentDirect(ServerLevel level, BlockPos segmentStart, BlockPos segmentEnd,
                                                    Direction trackDirection, int distance) {
            // The distance argument is forwarded as given, alongside both segment endpoints and
            // the track direction.
            return DirectGraphConnector.connectStraightSegmentDirect(level, segmentStart, segmentEnd,
                trackDirection, distance);
        }

        @Override
        public boolean connectBezierDirect(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Object connection) {
            return DirectGraphConnector.connectBezierDirect(level, trackStart, trackEnd, connection);
        }

        @Override
        public boolean ensureTrackInGraph(ServerLevel level, BlockPos trackPos, Direction trackDirection) {
            return DirectGraphConnector.ensureTrackInGraph(level, trackPos, trackDirection);
        }

        @Override
        public TrackEnsureResult ensureRealTrack(ServerLevel level, BlockPos pos, Direction expectedDirection) {
            // Only hadExistingTrack is read from TrackMergeUtil's result, so the outcome collapses
            // to two cases: existing real track, or no track.
            TrackMergeUtil.EnsureResult result =
                TrackMergeUtil.ensureRealTrack(level, pos, expectedDirection);
            return result.hadExistingTrack ? TrackEnsureResult.existingReal() : TrackEnsureResult.noTrack();
        }

        @Override
        public void bridgeTrackGraph(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Direction direction) {
            TrackMergeUtil.bridgeTrackGraph(level, trackStart, trackEnd, direction);
        }

        @Override
        public void queueGraphRepair(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, String reason) {
            // The reason string is passed into the repair queue untouched.
            GraphRepairQueue.enqueue(level, trackStart, trackEnd, reason);
        }

        @Override
        public void finalizeConnection(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Object connection) {
            // The finalizer wires both track ends immediately when it can, and otherwise, or when
            // wiring is incomplete, queues the connection for deferred retry.
            CreateSegmentFinalizer.finalizeConnection(level, trackStart, trackEnd, connection);
        }
    }

    /**
     * Station operations forwarded to CreateStationPlacer, except name finalizing, which needs the
     * tick-based retry in CreateSegmentFinalizer.
     */
    private static final class CreateStationOps implements StationOps {

        @Override
        public boolean isAvailable() {
            return CreateStationPlacer.isAvailable();
        }

        @Override
        public boolean isStationBlock(BlockState state) {
            return CreateStationPlacer.isStationBlock(state);
        }

        @Override
        public StationPlacementResult placeStationOppositeBuilding(ServerLevel level, BlockPos trackPos,
                                                                   Direction trackDirection,
                                                                   int schematicPerpOffset, int buildingPerpSize,
                                                                   boolean trackTowardSouthOrEast,
                                                                   @Nullable String stationName) {
            // All layout arguments, including the nullable station name, go to the placer
            // unchanged.
            return CreateStationPlacer.placeStationOppositeBuilding(level, trackPos, trackDirection,
                schematicPerpOffset, buildingPerpSize, trackTowardSouthOrEast, stationName);
        }

        @Override
        public StationPlacementResult configureExistingStation(ServerLevel level, BlockPos stationPos,
                                                               BlockPos trackPos, boolean trackTowardSouthOrEast,
                                                               @Nullable String stationName) {
            return CreateStationPlacer.configureExistingStation(level, stationPos, trackPos,
                trackTowardSouthOrEast, stationName);
        }

        @Override
        public String generateStationName(ServerLevel level, BlockPos stationPos) {
            // Name generation is left entirely to CreateStationPlacer for the given position.
            return CreateStationPlacer.generateStationName(level, stationPos);
        }

        @Override
        public void renameIfDefault(ServerLevel level, BlockPos stationPos) {
            CreateStationPlacer.renameIfDefault(level, stationPos);
        }

        @Override
        public void finalizeStationName(ServerLevel level, BlockPos stationPos, String stationName) {
            // The name is retried every 2 ticks for up to 300 attempts, because Create accepts it
            // only once the station is on the track graph; if it never is, the station keeps its
            // default name.
            CreateSegmentFinalizer.finalizeStationName(level, stationPos, stationName);
        }
    }
}
