/*
 * Adapts the world generator's track-backend contract to Immersive Railroading. Each placement
 * call builds a segment spec with IRGeometryMapper, hands it to IRTrackPlacer.place or
 * placeSwitch, and maps the RETRY and FAILED statuses onto the matching result type; any other
 * status is treated as success. On success the sampled centerline is turned into block cells and
 * confirmed with ConnectedBoundaryTracker, as either an auxiliary or a regular segment. Diagonal,
 * curve, transition and switch placements also return an IRConnectionHandle whose cells later come
 * back through curveFootprint. Curve radii, grade and segment length come from
 * RailwaysUntoldConfig, and the rail-block set built in the constructor drives every track-block
 * check.
 */
package com.prilevik.railwaysuntold.worldgen.integration.ir;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.BackendCapabilities;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.BezierSegmentData;
import com.prilevik.railwaysuntold.worldgen.backend.DiagonalPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.NativeSwitchRequest;
import com.prilevik.railwaysuntold.worldgen.backend.NativeSwitchResult;
import com.prilevik.railwaysuntold.worldgen.backend.StationOps;
import com.prilevik.railwaysuntold.worldgen.backend.StationPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackend;
import com.prilevik.railwaysuntold.worldgen.backend.TrackGraphOps;
import com.prilevik.railwaysuntold.worldgen.namegen.StationNameGenerator;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * {@link TrackBackend} for Immersive Railroading tracks.
 *
 * <ul>
 *   <li><b>Placement</b> — {@link IRGeometryMapper} turns each placement primitive into an IR
 *       segment spec; {@link IRTrackPlacer} places it.</li>
 *   <li><b>Undo</b> — the connection handle carries every committed cell, returned by
 *       {@link #curveFootprint}.</li>
 *   <li><b>Create-only features are no-ops</b> — stations are cosmetic and no train is spawned.</li>
 * </ul>
 */
public final class IRTrackBackend implements TrackBackend {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * ID is what id() reports for this backend, while MOD_ID is both what modId() reports and the
     * registry namespace the constructor scans for rail blocks.
     */
    public static final String ID = "immersive_railroading";
    public static final String MOD_ID = "immersiverailroading";

    private static final BackendCapabilities CAPABILITIES = new BackendCapabilities(
            false,
            false,
            false,
            false,
            true,
            false,
            false
    );

    /**
     * Filled once in the constructor and never changed afterwards; isTrackBlock,
     * isTrackBlockEntity, isPositionProtectedFromClearing and canReplaceWithSupport all rely on
     * it.
     */
    private final Set<Block> railBlocks = new HashSet<>();
    /**
     * A single instance is shared by every caller of stations().
     */
    private final StationOps stationOps = new IRStationOps();

    /** Placement handle carrying the committed cells. */
    record IRConnectionHandle(BlockPos origin, List<BlockPos> cells) {}

    /**
     * Only blocks already in the registry when the backend is constructed are considered, so the
     * backend must be created after block registration has finished.
     */
    public IRTrackBackend() {
        // Probe the required IR internals up front so a miss fails here instead of deep in world-gen.
        IRTrackPlacer.probe();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            // The match needs the exact namespace but only a substring of the path, so any block
            // in that namespace with "rail" anywhere in its path counts as track.
            if (MOD_ID.equals(key.getNamespace()) && key.getPath().contains("rail")) {
                railBlocks.add(block);
            }
        }
        LOGGER.info("[IR-TRACK] Immersive Railroading backend ready ({} rail blocks registered)",
                railBlocks.size());
    }

    @Override public String id() { return ID; }
    @Override public String modId() { return MOD_ID; }
    @Override public BackendCapabilities capabilities() { return CAPABILITIES; }

    // ===== Rules =====

    @Override
    public int minimumCurveRadius(int configuredRadius) {
        // The configured radius passed in is ignored; the IR config value always wins.
        // maximumCurveRadius and maximumGeneratedSegmentLength follow the same rule.
        return RailwaysUntoldConfig.getIrMinCurveRadius();
    }

    @Override
    public int maximumCurveRadius(int configuredRadius) {
        return RailwaysUntoldConfig.getIrMaxCurveRadius();
    }

    @Override
    public double maximumGrade(double configuredGrade) {
        // 1:N, N = the configured IR slope run.
        return 1.0 / RailwaysUntoldConfig.getIrSlopeRun();
    }

    /**
     * Graded curves are reported as allowed whatever the caller passes, which matches placeCurve
     * handing sloped requests straight to the geometry mapper.
     */
    @Override public boolean gradedCurves(boolean configured) { return true; }

    @Override
    public int slopeEndpointBlocks() {
        return 0;
    }

    @Override
    public int maximumGeneratedSegmentLength() {
        return RailwaysUntoldConfig.getIrMaxSegmentLength();
    }

    @Override public boolean forceLoadDeferredFootprints() { return true; }

    @Override
    public int chunkRetentionDistance(int sharedDistance) {
        // (r + 15) / 16 is ceiling division into chunks. For example, a maximum radius of 100
        // gives 115 / 16 = 7 chunks, so the result is max(sharedDistance, 16); with a shared
        // distance of 10 that yields 16.
        int radiusChunks = (RailwaysUntoldConfig.getIrMaxCurveRadius() + 15) / 16;
        // Retain at least two maximum curve radii of chunks plus a margin.
        return Math.max(sharedDistance, radiusChunks * 2 + 2);
    }

    // ===== Lifecycle =====

    @Override
    public void onServerStarting(MinecraftServer server) {
        LOGGER.info("[IR-TRACK] Using Immersive Railroading tracks; stations are cosmetic and no "
                + "starting train is spawned (Create-only features).");
        // The ceiling of 1000 in this message is only text; nothing in this class clamps the
        // configured radius to it.
        LOGGER.info("[IR-GEOMETRY] curveRadius={}..{} (supported ceiling 1000), maxGrade=1:{}, maxSegment={} blocks, gradedCurves=true",
                RailwaysUntoldConfig.getIrMinCurveRadius(),
                RailwaysUntoldConfig.getIrMaxCurveRadius(),
                RailwaysUntoldConfig.getIrSlopeRun(),
                RailwaysUntoldConfig.getIrMaxSegmentLength());
    }

    // ===== Primitives =====

    @Override
    public StraightPlacementResult placeStraight(ServerLevel level, BlockPos start, BlockPos end,
                                                 Direction direction, @Nullable UUID headId, boolean auxiliary) {
        // Ordinary straights are both confirmed as boundary segments and allowed to clear their
        // corridor; the two variants below each turn off one of these.
        return placeStraightInternal(level, start, end, direction, headId, auxiliary, true, true);
    }

    @Override
    public StraightPlacementResult placeStationStraight(ServerLevel level, BlockPos start, BlockPos end,
                                                        Direction direction) {
        // Station spans are confirmed but do not clear the corridor.
        return placeStraightInternal(level, start, end, direction, null, false, true, false);
    }

    @Override
    public StraightPlacementResult placeBootstrapStraight(ServerLevel level, BlockPos start, BlockPos end,
                                                          Direction direction) {
        // Bootstrap spans clear the corridor but are not confirmed as boundary segments.
        return placeStraightInternal(level, start, end, direction, null, false, false, true);
    }

    /** See {@link TrackBackend#bootstrapTrackRadius()}. */
    @Override public int bootstrapTrackRadius() { return 3; }

    /**
     * The two trailing flags are independent: confirmSegment controls whether the tracker records
     * the span, and clearCorridor is passed through to the placer.
     */
    private StraightPlacementResult placeStraightInternal(ServerLevel level, BlockPos start, BlockPos end,
                                                          Direction direction, @Nullable UUID headId,
                                                          boolean auxiliary, boolean confirmSegment,
                                                          boolean clearCorridor) {
        // A vertical direction fails at once, before any spec is built or any block is touched.
        if (direction.getAxis() == Direction.Axis.Y) {
            return StraightPlacementResult.failure();
        }
        // Level endpoints keep the plain straight; a height step uses the sloped straight.
        IRGeometryMapper.IRSegmentSpec spec = (start.getY() == end.getY())
                ? IRGeometryMapper.straight(start, end, direction)
                : IRGeometryMapper.slopedStraight(start, end, direction);
        // Only this path passes the corridor flag; the diagonal, curve, transition and switch
        // paths call the placer without it.
        IRTrackPlacer.PlaceOutcome outcome = IRTrackPlacer.place(level, spec, clearCorridor);
        switch (outcome.status()) {
            case RETRY -> { return StraightPlacementResult.needsRetry(); }
            case FAILED -> { return StraightPlacementResult.failure(); }
            default -> {
                // The cells are taken from the placer's sampled centerline relative to start, not
                // from the straight line between the endpoints.
                if (confirmSegment) {
                    confirm(level, start, end, BoundarySegmentData.ConnectionType.STRAIGHT,
                            centerlineCells(start, outcome.centerline()), headId, auxiliary);
                }
                // Horizontal Chebyshev distance, ignoring height. For example, start (0,64,0) and
                // end (12,66,0) give max(12, 0) = 12.
                int logicalLength = Math.max(Math.abs(end.getX() - start.getX()),
                        Math.abs(end.getZ() - start.getZ()));
                // The returned endpoint is the requested end rather than a position reported by
                // the placer, and no connection handle is produced for straights.
                return StraightPlacementResult.success(end, logicalLength);
            }
        }
    }

    @Override
    public DiagonalPlacementResult placeDiagonal(ServerLevel level, BlockPos start, BlockPos end,
                                                 DiagonalDirection diagonal, @Nullable UUID headId) {
        // Diagonals are confirmed as STRAIGHT connections and never as auxiliary, since false is
        // passed below regardless of the caller.
        IRTrackPlacer.PlaceOutcome outcome = IRTrackPlacer.place(
                level, IRGeometryMapper.diagonal(start, end, diagonal));
        switch (outcome.status()) {
            case RETRY -> { return DiagonalPlacementResult.needsRetry(); }
            case FAILED -> { return DiagonalPlacementResult.failure(); }
            default -> {
                confirm(level, start, end, BoundarySegmentData.ConnectionType.STRAIGHT,
                        centerlineCells(start, outcome.centerline()), headId, false);
                // The handle keeps the placer's full committed cells for undo, while the tracker
                // received only the centerline cells.
                return DiagonalPlacementResult.success(end,
                        new IRConnectionHandle(start, outcome.cells()), outcome.centerline());
            }
        }
    }

    @Override
    public BezierConnectionResult placeCurve(ServerLevel level, BezierPlacementRequest request) {
        // Flat straight-line requests are rerouted through placeStraight, so they clear the
        // corridor but return only an endpoint and no handle; curveFootprint therefore has nothing
        // to return for them.
        if (IRGeometryMapper.isFlatStraightLine(request)) {
            StraightPlacementResult straight = placeStraight(level, request.start, request.end,
                    request.startDirection, request.headId, request.auxiliaryOwnership);
            // Retry is propagated before success is checked, so a retry is never reported as a
            // plain failure.
            if (straight.needsRetry) {
                return BezierConnectionResult.needsRetry();
            }
            return straight.success
                    ? BezierConnectionResult.successWithEndpoint(straight.endpoint)
                    : BezierConnectionResult.failure();
        }
        IRTrackPlacer.PlaceOutcome outcome = IRTrackPlacer.place(level,
                IRGeometryMapper.curve(request));
        switch (outcome.status()) {
            case RETRY -> { return BezierConnectionResult.needsRetry(); }
            case FAILED -> { return BezierConnectionResult.failure(); }
            default -> {
                // Curves are recorded as BEZIER, and auxiliary ownership follows the request flag.
                confirm(level, request.start, request.end, BoundarySegmentData.ConnectionType.BEZIER,
                        centerlineCells(request.start, outcome.centerline()), request.headId,
                        request.auxiliaryOwnership);
                IRConnectionHandle handle = new IRConnectionHandle(request.start, outcome.cells());
                return BezierConnectionResult.success(handle, outcome.centerline());
            }
        }
    }

    @Override
    public BezierConnectionResult placeDiagonalTransition(ServerLevel level, BlockPos start, BlockPos end,
                                                          Direction cardinal, DiagonalDirection diagonal,
                                                          boolean enteringDiagonal, @Nullable UUID headId,
                                                          boolean auxiliary) {
        IRTrackPlacer.PlaceOutcome outcome = IRTrackPlacer.place(level,
                IRGeometryMapper.diagonalTransition(start, end, cardinal, diagonal, enteringDiagonal));
        // Same status mapping as the switch blocks above, written as if-checks: anything other
        // than RETRY or FAILED is handled as success below.
        if (outcome.status() == IRTrackPlacer.PlaceOutcome.Status.RETRY) {
            return BezierConnectionResult.needsRetry();
        }
        if (outcome.status() == IRTrackPlacer.PlaceOutcome.Status.FAILED) {
            return BezierConnectionResult.failure();
        }
        confirm(level, start, end, BoundarySegmentData.ConnectionType.BEZIER,
                centerlineCells(start, outcome.centerline()), headId, auxiliary);
        IRConnectionHandle handle = new IRConnectionHandle(start, outcome.cells());
        return BezierConnectionResult.success(handle, outcome.centerline());
    }

    // ===== Native switches =====

    @Override public boolean supportsNativeSwitches() { return true; }

    @Override
    public NativeSwitchResult placeNativeSwitch(ServerLevel level, NativeSwitchRequest request) {
        // The switch spec fixes the origin, both directions, the radius and the nominal endpoints
        // that are used below.
        IRGeometryMapper.IRSwitchSpec spec = IRGeometryMapper.nativeSwitch(request.origin(),
                request.throughDirection(), request.branchDirection(), request.radius());
        IRTrackPlacer.SwitchPlaceOutcome switchOutcome = IRTrackPlacer.placeSwitch(level, spec);
        // The switch outcome wraps the ordinary placement status together with the through
        // endpoint the placer actually reached.
        IRTrackPlacer.PlaceOutcome outcome = switchOutcome.placement();
        if (outcome.status() == IRTrackPlacer.PlaceOutcome.Status.RETRY) {
            return NativeSwitchResult.retry();
        }
        if (outcome.status() == IRTrackPlacer.PlaceOutcome.Status.FAILED) {
            return NativeSwitchResult.failure();
        }
        // The through track is confirmed under the parent head up to its actual endpoint;
        // the branch is confirmed as a Bezier under the branch head.
        List<BlockPos> branchCells = centerlineCells(spec.origin(), outcome.centerline());
        BlockPos throughEndpoint = switchOutcome.throughEndpoint();
        // The through length is the horizontal Chebyshev distance to the actual endpoint. For
        // example, origin (0,70,0) and through endpoint (0,70,-18) give 18, so straightCells
        // yields 19 cells along the through direction.
        int throughRadius = Math.max(Math.abs(throughEndpoint.getX() - spec.origin().getX()),
                Math.abs(throughEndpoint.getZ() - spec.origin().getZ()));
        // The through cells are generated along the through direction at the origin's height, not
        // taken from the placer's centerline.
        confirm(level, spec.origin(), throughEndpoint, BoundarySegmentData.ConnectionType.STRAIGHT,
                straightCells(spec.origin(), spec.throughDirection(), throughRadius),
                request.parentHeadId(), false);
        // The branch is confirmed up to the spec's nominal branch endpoint, while the through leg
        // uses the actual endpoint.
        confirm(level, spec.origin(), spec.branchEndpoint(), BoundarySegmentData.ConnectionType.BEZIER,
                branchCells, request.branchHeadId(), false);
        // The handle holds whatever cells the placer reports for this switch, so undo through
        // curveFootprint covers that same set.
        IRConnectionHandle handle = new IRConnectionHandle(spec.origin(), outcome.cells());
        BezierConnectionResult branchCurve = BezierConnectionResult.success(handle, outcome.centerline());
        LOGGER.info("[IR-SWITCH] Placed native {} turnout at {} through={} (nominal={}) branch={} radius={}",
                spec.left() ? "left" : "right", spec.origin(), throughEndpoint, spec.throughEndpoint(), spec.branchEndpoint(), spec.radius());
        // The result mixes the actual through endpoint with the nominal branch endpoint, matching
        // the two confirm calls above.
        return NativeSwitchResult.success(throughEndpoint, spec.branchEndpoint(), branchCurve);
    }

    // ===== Undo =====

    @Override
    @Nullable
    public List<BlockPos> curveFootprint(Object connectionHandle, BlockPos origin) {
        // Only handles created by this backend yield cells; null or any other object gives null.
        if (connectionHandle instanceof IRConnectionHandle handle) {
            return handle.cells();
        }
        return null;
    }

    // ===== Materials =====
    //
    // IR track is placed by the placer only; there is no plain block state to fill with,
    // so these return null.

    @Override
    @Nullable
    public BlockState straightTrackState(Direction direction) {
        return null;
    }

    @Override
    @Nullable
    public BlockState diagonalTrackState(DiagonalDirection diagonal) {
        return null;
    }

    @Override
    public boolean isTrackBlock(BlockState state) {
        // Membership depends only on the block type, so every state of a matched rail block counts
        // as track.
        return railBlocks.contains(state.getBlock());
    }

    @Override public boolean isDecorativeTrack(BlockState state) { return false; }

    @Override public boolean isSupportBlock(BlockState state) { return false; }

    @Override
    public boolean isTrackBlockEntity(@Nullable Object blockEntity) {
        // Null and any object that is not a BlockEntity fall through the pattern match and give
        // false.
        return blockEntity instanceof BlockEntity be && isTrackBlock(be.getBlockState());
    }

    @Override
    public boolean isPositionProtectedFromClearing(ServerLevel level, BlockPos pos, BlockState state) {
        // Keep the block directly beneath an IR rail.
        return isTrackBlock(level.getBlockState(pos.above()));
    }

    @Override
    public boolean shouldClearBelowTrack() {
        // Always false, so callers are told not to clear beneath placed track.
        return false;
    }

    @Override
    public boolean canReplaceWithSupport(ServerLevel level, BlockPos pos, BlockState existing,
                                         BlockState replacement) {
        // Existing rail is never overwritten by a support block.
        if (isTrackBlock(existing)) {
            return false;
        }
        // Positions that are not protected accept any replacement.
        if (!isPositionProtectedFromSupportPlacement(level, pos, existing)) {
            return true;
        }
        // Protected positions only take a sturdy, non-falling support.
        return !(replacement.getBlock() instanceof FallingBlock)
                && replacement.isFaceSturdy(level, pos, Direction.UP);
    }

    // ===== Hooks =====

    @Override public void onTrackPlaced(ServerLevel level, BlockPos pos, BlockState state) {}
    /**
     * Supports are not added under straights by this backend; the hook and the batch hooks below
     * do nothing.
     */
    @Override public void placeSupportsUnderStraight(ServerLevel level, BlockPos trackPos,
                                                     Direction direction) {}

    // ===== Batch =====

    @Override public void beginBatch() {}
    @Override public void endBatch() {}
    /**
     * Always false, since beginBatch and endBatch keep no state.
     */
    @Override public boolean isBatchSuppressed() { return false; }

    // ===== Modules =====

    @Override
    public int activeTrainCount() {
        // No trains are spawned under this backend.
        return 0;
    }

    /**
     * No track graph is maintained, so the shared no-op graph is returned.
     */
    @Override public TrackGraphOps graph() { return TrackGraphOps.NOOP; }

    @Override public StationOps stations() { return stationOps; }

    // ===== Internals =====

    private static void confirm(ServerLevel level, BlockPos start, BlockPos end,
                                BoundarySegmentData.ConnectionType type, List<BlockPos> cells,
                                @Nullable UUID headId, boolean auxiliary) {
        // The auxiliary flag only chooses the tracker method; both receive the same arguments.
        if (auxiliary) {
            ConnectedBoundaryTracker.confirmAuxiliarySegment(level, start, end, type, cells, headId);
        } else {
            ConnectedBoundaryTracker.confirmSegment(level, start, end, type, cells, headId);
        }
    }

    /** Builds centerline segment data (position, tangent, up, perpendicular) from sampled points. */
    static List<BezierSegmentData> centerlineSegments(List<Vec3> points) {
        // Each tangent is a central difference, next minus previous, normalised. Each
        // perpendicular is that tangent turned a quarter turn in the horizontal plane. Up is
        // always the world Y axis. An empty input gives an empty list.
        List<BezierSegmentData> segments = new ArrayList<>(points.size());
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 lastPerp = new Vec3(1, 0, 0);
        for (int i = 0; i < points.size(); i++) {
            Vec3 position = points.get(i);
            // Clamping makes the first and last samples use a one-sided difference. For example,
            // with three points, i = 0 uses points 1 and 0 and i = 2 uses points 2 and 1.
            Vec3 next = points.get(Math.min(i + 1, points.size() - 1));
            Vec3 prev = points.get(Math.max(i - 1, 0));
            Vec3 derivative = next.subtract(prev);
            // Equal neighbours, as with a single point, give a zero vector, which is left as is
            // instead of being normalised.
            if (derivative.lengthSqr() > 0) {
                derivative = derivative.normalize();
            }
            // For a tangent of (1,0,0) this gives (0,0,1); for (0,0,1) it gives (-1,0,0).
            Vec3 perp = new Vec3(-derivative.z, 0, derivative.x);
            // A tangent that is vertical or zero gives a near-zero perpendicular, so the previous
            // perpendicular is reused, starting from (1,0,0).
            if (perp.lengthSqr() > 1.0e-6) {
                lastPerp = perp.normalize();
            }
            // Segment indices start at 1, not 0.
            segments.add(new BezierSegmentData(i + 1, position, derivative, up, lastPerp));
        }
        return List.copyOf(segments);
    }

    private static List<BlockPos> centerlineCells(BlockPos origin, List<BezierSegmentData> segments) {
        // A LinkedHashSet drops repeated cells while keeping first-seen order, so several samples
        // in one block give a single cell.
        LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
        for (BezierSegmentData segment : segments) {
            Vec3 point = segment.position();
            // Positions are offsets added to origin and then floored. For example, origin
            // (10,64,10) and point (0.5,0.2,-0.3) give (10.5,64.2,9.7), which becomes cell
            // (10,64,9).
            cells.add(BlockPos.containing(origin.getX() + point.x, origin.getY() + point.y, origin.getZ() + point.z));
        }
        return List.copyOf(cells);
    }

    private static List<BlockPos> straightCells(BlockPos origin, Direction direction, int distance) {
        List<BlockPos> cells = new ArrayList<>(distance + 1);
        // Both ends are included, so a distance of 0 gives just the origin and a distance of 18
        // gives 19 cells.
        for (int i = 0; i <= distance; i++) {
            cells.add(origin.relative(direction, i));
        }
        return List.copyOf(cells);
    }

    // ===== Station ops =====

    /** Stations are cosmetic under this backend: placement and configuration always fail. */
    private static final class IRStationOps implements StationOps {
        /**
         * Reports stations as unavailable, so every placement and configuration call below returns
         * a failure with a fixed message.
         */
        @Override public boolean isAvailable() { return false; }
        @Override public boolean isStationBlock(BlockState state) { return false; }

        @Override
        public StationPlacementResult placeStationOppositeBuilding(ServerLevel level, BlockPos trackPos,
                                                                   Direction trackDirection,
                                                                   int schematicPerpOffset,
                                                                   int schematicPerpSize,
                                                                   boolean travelDirectionPositive,
                                                                   @Nullable String explicitName) {
            return StationPlacementResult.failure("Stations are cosmetic under Immersive Railroading");
        }

        @Override
        public StationPlacementResult configureExistingStation(ServerLevel level, BlockPos stationPos,
                                                               BlockPos trackPos,
                                                               boolean targetDirectionPositive,
                                                               @Nullable String explicitName) {
            return StationPlacementResult.failure("Stations are cosmetic under Immersive Railroading");
        }

        @Override
        public String generateStationName(ServerLevel level, BlockPos stationPos) {
            StationNameGenerator nameGenerator = StationNameGenerator.get(level);
            // The random source is seeded from the packed position, so repeated calls for the same
            // position draw the same random sequence.
            RandomSource random = RandomSource.create(stationPos.asLong());
            return nameGenerator.generateName(level, stationPos, random);
        }

        /**
         * Renaming and name finalising do nothing, because no station block is ever placed under
         * this backend.
         */
        @Override public void renameIfDefault(ServerLevel level, BlockPos stationPos) {}
        @Override public void finalizeStationName(ServerLevel level, BlockPos stationPos, String stationName) {}
    }
}
