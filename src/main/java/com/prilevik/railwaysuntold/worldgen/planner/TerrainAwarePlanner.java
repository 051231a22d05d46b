package com.prilevik.railwaysuntold.worldgen.planner;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.BezierMerger;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.ElevationDistributor;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy.CliffDownStrategyBuilder;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy.CliffUpStrategyBuilder;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy.OpenTerrainBuilder;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy.RavineStrategyBuilder;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy.TerrainStrategyBuilder;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Main orchestrator for terrain-aware path planning.
 * <p>
 * Planning works in two phases:
 * 1. Terrain analysis to identify zones
 * 2. Strategy-based path construction per zone
 * <p>
 * Segments from all zones are stitched together, elevation is distributed,
 * lateral offsets from the coarse route are applied and slopes are validated.
 * When a zone's strategy produces an invalid path, that strategy is excluded
 * and planning is retried.
 */
public class TerrainAwarePlanner {
    /**
     * Plans zone by zone into one segment list. Each failed attempt excludes one strategy, and the
     * next attempt rebuilds every zone from the start.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Maximum retry attempts per zone when strategies fail.
     */
    private static final int MAX_RETRIES_PER_ZONE = 4;

    /**
     * Plans a path from a start position using terrain awareness.
     *
     * @param start            The starting position
     * @param direction        The initial direction of travel
     * @param scan             Pre-computed terrain scan along the path direction
     * @param targetY          The track height at the start
     * @param config           Configuration parameters
     * @param seed             The level seed for deterministic generation
     * @param availableLookahead Distance available for path planning
     * @param coarseSegment    The coarse route segment guiding this path (may be null)
     * @param level            The level used for water checks (may be null)
     * @return A PlannedPath with segments ready to build
     */
    public static PlannedPath planPath(
            BlockPos start,
            Direction direction,
            TerrainScanner.TerrainScan scan,
            int targetY,
            PathPlannerConfig config,
            long seed,
            int availableLookahead,
            @Nullable CoarseRoute.CoarseSegment coarseSegment,
            @Nullable ServerLevel level
    ) {
        // Analyze terrain into zones
        TerrainZoneAnalyzer.TerrainProfile profile =
                TerrainZoneAnalyzer.analyze(scan, targetY, 80);

        // An empty zone list is rejected here, so the retry budget below is never zero for a valid
        // profile.
        if (!profile.isValid() || profile.getZones().isEmpty()) {
            return PlannedPath.invalid("Invalid terrain profile");
        }

        // Create deterministic random for this location
        Random random = new Random(seed ^ start.asLong());

        // Track which strategies have failed for each zone (for intra-path retry)
        Map<Integer, Set<String>> excludedStrategiesPerZone = new HashMap<>();

        // Track the last used strategy for each zone (for learning from failures)
        Map<Integer, String> lastUsedStrategyPerZone = new HashMap<>();

        // Retry loop: attempt to plan path, learn from failures
        for (int retryAttempt = 0; retryAttempt < MAX_RETRIES_PER_ZONE * profile.getZones().size(); retryAttempt++) {
            // Build path segments zone by zone
            List<PathSegment> segments = new ArrayList<>();
            // Map each segment to its originating zone index (for learning from failures)
            List<Integer> segmentToZoneIndex = new ArrayList<>();
            // Position, direction and height are reset on every attempt; only the exclusion maps
            // and the Random carry over between attempts.
            BlockPos currentPos = start;
            Direction currentDir = direction;
            int currentHeight = targetY;

            boolean allZonesSucceeded = true;

            List<TerrainZoneAnalyzer.TerrainZone> zones = profile.getZones();
            for (int zoneIdx = 0; zoneIdx < zones.size(); zoneIdx++) {
                TerrainZoneAnalyzer.TerrainZone zone = zones.get(zoneIdx);
                // Creates the set for every zone visited, so a later failure can look it up
                // directly.
                Set<String> excludedStrategies =
                    excludedStrategiesPerZone.computeIfAbsent(zoneIdx, k -> new HashSet<>());

                // Adjust current height if coarse advice requires it
                int adjustedHeight = adjustHeightForCoarseAdvice(currentHeight, coarseSegment, currentPos);

                // Cap coarse-advised height to prevent huge bridges over lower terrain.
                // Limit to the zone's terrain peak + 2.
                if (adjustedHeight != currentHeight) {
                    // The peak starts from currentHeight, so the cap is never below currentHeight
                    // + 2; e.g. current 64, zone peak 70 and advised 80 gives 72.
                    int[] heights = scan.getHeightProfile();
                    int zoneStart = zone.getStartOffset();
                    // Clamped so a zone reaching past the scan does not index beyond the height
                    // profile.
                    int zoneEnd = Math.min(zone.getEndOffset(), heights.length - 1);
                    int maxTerrainInZone = currentHeight;
                    for (int i = zoneStart; i <= zoneEnd; i++) {
                        maxTerrainInZone = Math.max(maxTerrainInZone, heights[i]);
                    }
                    int maxAllowed = maxTerrainInZone + 2;
                    if (adjustedHeight > maxAllowed) {
                        TrackLogger.info("[TERRAIN-PLANNER] Capping coarse-advised height {} to {} (terrain peak {} in zone {})",
                                adjustedHeight, maxAllowed, maxTerrainInZone, zone);
                        adjustedHeight = maxAllowed;
                    }
                }

                // Verify coarse advice against loaded terrain. If the coarse route planned a
                // BRIDGE or TUNNEL but local terrain shows a different zone type, trust the
                // local terrain.
                CoarseRoute.WaypointType advice = coarseSegment != null
                    ? coarseSegment.elevation().elevationAdvice() : null;
                // The advice belongs to the whole coarse segment, so every zone is checked against
                // the same advice.
                if (advice != null) {
                    CoarseRoute.WaypointType expectedAdvice = advice;
                    TerrainZoneAnalyzer.TerrainType zoneType = zone.getType();
                    // BRIDGE fits only RAVINE or CLIFF_DOWN zones, and TUNNEL fits only MOUNTAIN
                    // or CLIFF_UP zones; any other advice never counts as a mismatch.
                    boolean mismatch = (expectedAdvice == CoarseRoute.WaypointType.BRIDGE &&
                            zoneType != TerrainZoneAnalyzer.TerrainType.RAVINE &&
                            zoneType != TerrainZoneAnalyzer.TerrainType.CLIFF_DOWN)
                        || (expectedAdvice == CoarseRoute.WaypointType.TUNNEL &&
                            zoneType != TerrainZoneAnalyzer.TerrainType.MOUNTAIN &&
                            zoneType != TerrainZoneAnalyzer.TerrainType.CLIFF_UP);
                    if (mismatch) {
                        // Cheap water check: sample a few points along the path for water.
                        // If water is found, keep the coarse bridge advice.
                        boolean waterConfirmed = false;
                        // Water is sampled only for BRIDGE advice and only when a level is
                        // supplied; without a level a mismatched bridge is always dropped.
                        if (expectedAdvice == CoarseRoute.WaypointType.BRIDGE && level != null) {
                            waterConfirmed = hasWaterNearPath(level, currentPos, currentDir,
                                    zone.getLength());
                        }
                        if (waterConfirmed) {
                            TrackLogger.info("[TERRAIN-PLANNER] Coarse planned BRIDGE for zone at {} — local terrain shows {} but water confirmed nearby, keeping bridge advice",
                                currentPos.toShortString(), zoneType);
                        } else {
                            TrackLogger.info("[TERRAIN-PLANNER] Coarse planned {} for zone at {} but loaded terrain shows {} — using local terrain instead",
                                expectedAdvice, currentPos.toShortString(), zoneType);
                            // Dropping the advice also drops the coarse height, including any cap
                            // applied above, so the builder works from the zone type and the
                            // chained height.
                            advice = null;
                            adjustedHeight = currentHeight;
                        }
                    }
                }

                // Create context for this zone
                TerrainStrategyContext ctx = new TerrainStrategyContext(
                        currentPos, currentDir, adjustedHeight, zone, scan, config, random,
                        availableLookahead, coarseSegment);

                // Get appropriate builder for this zone type (may be overridden by coarse advice)
                TerrainStrategyBuilder builder = createBuilderForZone(zone, ctx, advice);

                // Build segments for this zone (returns empty if all strategies fail)
                List<PathSegment> zoneSegments = builder.buildSegments(excludedStrategies);

                // Record which strategy succeeded/was tried for this zone
                lastUsedStrategyPerZone.put(zoneIdx, builder.getLastUsedStrategyName());

                // A zone with no strategies left ends planning at once. Further attempts could
                // only add exclusions, never lift them.
                if (zoneSegments.isEmpty()) {
                    TrackLogger.warn("[TERRAIN-PLANNER] Failed to create segments for zone {} (all strategies exhausted): {}",
                            zoneIdx, zone);
                    allZonesSucceeded = false;
                    break;
                }

                // Track which zone each segment came from
                for (int i = 0; i < zoneSegments.size(); i++) {
                    segmentToZoneIndex.add(zoneIdx);
                }
                segments.addAll(zoneSegments);

                // Update position for next zone
                PathSegment lastSegment = zoneSegments.get(zoneSegments.size() - 1);
                // The next zone starts exactly where this one ends, and its base height is that
                // end's Y.
                currentPos = lastSegment.getEndPosition();
                currentDir = lastSegment.getEndDirection();
                currentHeight = currentPos.getY();
            }

            if (!allZonesSucceeded || segments.isEmpty()) {
                TrackLogger.warn("[TERRAIN-PLANNER] No valid path found - some zones had no viable strategies");
                return PlannedPath.invalid("No valid strategy for terrain");
            }

            // Reject paths that end in a 180° U-turn (arrive heading back toward the start)
            Direction plannedEndDir = segments.get(segments.size() - 1).getEndDirection();
            // Only the final heading is compared with the initial one; a reversal partway that
            // turns back again is not caught here.
            if (plannedEndDir == direction.getOpposite()) {
                TrackLogger.warn("[TERRAIN-PLANNER] Planned path creates U-turn ({} -> {}), retrying",
                        direction, plannedEndDir);
                // Exclude the strategy of the zone holding the last curve so the next retry picks a different one
                for (int si = segments.size() - 1; si >= 0; si--) {
                    if (segments.get(si).type == PathSegment.Type.CURVE) {
                        int failedZoneIdx = segmentToZoneIndex.get(si);
                        String usedStrategy = lastUsedStrategyPerZone.get(failedZoneIdx);
                        if (usedStrategy != null) {
                            excludedStrategiesPerZone
                                .computeIfAbsent(failedZoneIdx, k -> new HashSet<>())
                                .add(usedStrategy);
                        }
                        break;
                    }
                }
                continue;
            }

            // Distribute elevation and validate segment slopes
            ElevationDistributor.distributeElevationToSegments(segments, targetY, profile.getEndHeight(), scan.getHeightProfile(), start);

            // Cap segment endpoint heights relative to terrain
            ElevationDistributor.capSegmentHeightsToTerrain(segments, scan.getHeightProfile(), start, 3);

            // Apply lateral offsets from the coarse route to bezier segments
            distributeLateralFromCoarseRoute(segments, coarseSegment);

            // Single validation pass with segment index for learning
            ElevationDistributor.SegmentSlopeError slopeError = ElevationDistributor.validateSegmentSlopesWithIndex(segments);
            if (slopeError == null) {
                // All slopes valid - attempt to merge consecutive Bezier segments
                segments = BezierMerger.mergeConsecutiveBeziers(segments);

                PathSegment lastSegment = segments.get(segments.size() - 1);
                BlockPos finalEnd = lastSegment.getEndPosition();
                Direction finalDir = lastSegment.getEndDirection();

                return PlannedPath.success(segments, finalEnd, finalDir);
            }

            // Slope validation failed - learn from this failure
            // Find which zone this segment came from and exclude its strategy for retry
            int failedZoneIdx = segmentToZoneIndex.get(slopeError.segmentIndex());
            String usedStrategy = lastUsedStrategyPerZone.get(failedZoneIdx);
            if (usedStrategy != null) {
                // The set always exists, because every zone up to the failed one passed through
                // computeIfAbsent in this attempt.
                excludedStrategiesPerZone.get(failedZoneIdx).add(usedStrategy);
            }
        }

        // Exhausted all retry attempts
        TrackLogger.warn("[TERRAIN-PLANNER] Exhausted all retry attempts");
        return PlannedPath.invalid("All strategies exhausted after retries");
    }

    /**
     * Creates the appropriate strategy builder for a terrain zone, considering coarse advice.
     * <p>
     * Coarse advice overrides the terrain type strategy when the coarse route determined
     * a bridge/tunnel is needed but the zone type doesn't reflect it.
     */
    private static TerrainStrategyBuilder createBuilderForZone(
            TerrainZoneAnalyzer.TerrainZone zone,
            TerrainStrategyContext ctx,
            @Nullable CoarseRoute.WaypointType coarseAdvice) {

        // Override with RavineStrategyBuilder when coarse advises BRIDGE
        // but terrain zone isn't a RAVINE
        if (coarseAdvice == CoarseRoute.WaypointType.BRIDGE &&
                zone.getType() != TerrainZoneAnalyzer.TerrainType.RAVINE) {
            // BRIDGE advice replaces any non-RAVINE zone strategy, even a CLIFF_DOWN zone that
            // counts as matching above.
            LOGGER.debug("[TERRAIN-PLANNER] Coarse advice {} overrides zone {} to RAVINE strategy",
                    coarseAdvice, zone.getType());
            return new RavineStrategyBuilder(ctx);
        }

        // Override with CliffUpStrategyBuilder when coarse advises TUNNEL
        // but terrain zone isn't MOUNTAIN or CLIFF_UP
        if (coarseAdvice == CoarseRoute.WaypointType.TUNNEL &&
                zone.getType() != TerrainZoneAnalyzer.TerrainType.MOUNTAIN &&
                zone.getType() != TerrainZoneAnalyzer.TerrainType.CLIFF_UP) {
            LOGGER.debug("[TERRAIN-PLANNER] Coarse advice {} overrides zone {} to CLIFF_UP strategy",
                    coarseAdvice, zone.getType());
            return new CliffUpStrategyBuilder(ctx);
        }

        // An exhaustive enum switch with no default, so a new TerrainType fails to compile until
        // it gets a case. MOUNTAIN shares the CLIFF_UP builder.
        return switch (zone.getType()) {
            case OPEN -> new OpenTerrainBuilder(ctx);
            case MOUNTAIN -> new CliffUpStrategyBuilder(ctx);
            case RAVINE -> new RavineStrategyBuilder(ctx);
            case CLIFF_UP -> new CliffUpStrategyBuilder(ctx);
            case CLIFF_DOWN -> new CliffDownStrategyBuilder(ctx);
        };
    }

    /**
     * Cheap check: does the loaded terrain have water near the planned path?
     * If water is found, a BRIDGE from coarse routing is probably correct.
     */
    private static boolean hasWaterNearPath(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int zoneLength) {

        Direction side = direction.getClockWise();
        // Sample 3 points at 25%, 50%, 75% along the path, each at 0, ±3 and ±6 blocks sideways
        int checkDist = Math.min(zoneLength, 40);
        for (double t : new double[]{0.25, 0.5, 0.75}) {
            int offset = (int) (checkDist * t);
            BlockPos center = start.relative(direction, offset);
            for (int perpDist : new int[]{0, 3, -3, 6, -6}) {
                BlockPos checkPos = perpDist == 0 ? center : center.relative(side, perpDist);
                int waterY = TerrainHeightUtil
                        .getWaterSurfaceY(level, checkPos.getX(), checkPos.getZ());
                // A negative Y is read as no water at that column.
                if (waterY >= 0) return true;
            }
        }
        return false;
    }

    /**
     * Adjusts terrain height to incorporate coarse route elevation advice.
     * <p>
     * If the coarse route advises a bridge or tunnel here, the height is moved toward
     * the coarse elevation profile interpolated at this position.
     *
     * @param terrainHeight The base height from terrain analysis
     * @param coarseSegment The coarse route segment (may be null)
     * @param position      Current position for interpolation
     * @return Height to use
     */
    static int adjustHeightForCoarseAdvice(
            int terrainHeight,
            @Nullable CoarseRoute.CoarseSegment coarseSegment,
            BlockPos position) {
        if (coarseSegment == null) {
            return terrainHeight;
        }

        // Respect both bridges AND tunnels from coarse routing
        if (coarseSegment.elevation().elevationAdvice() == null) {
            return terrainHeight;
        }

        // Interpolate coarse elevation at our position along the coarse segment
        double dx = coarseSegment.geometry().end().getX() - coarseSegment.geometry().start().getX();
        double dz = coarseSegment.geometry().end().getZ() - coarseSegment.geometry().start().getZ();
        double segLen = Math.sqrt(dx * dx + dz * dz);
        // A coarse segment shorter than one block has no usable direction, so its start height is
        // used.
        if (segLen < 1) {
            return coarseSegment.elevation().advisedStartY();
        }

        double px = position.getX() - coarseSegment.geometry().start().getX();
        double pz = position.getZ() - coarseSegment.geometry().start().getZ();
        // Projection clamped to [0, 1]; e.g. a coarse segment from x=0 to x=100 with position x=25
        // gives t=0.25. With start Y 60 and end Y 80, advisedY is 65.
        double t = Math.max(0, Math.min(1, (px * dx + pz * dz) / (segLen * segLen)));

        int advisedY = (int) Math.round(
                coarseSegment.elevation().advisedStartY() + t * (coarseSegment.elevation().advisedEndY() - coarseSegment.elevation().advisedStartY()));

        // A BRIDGE that rises is trusted by any amount, while a lower BRIDGE Y is handled by the
        // 4-block rule below.
        if (coarseSegment.elevation().elevationAdvice() == CoarseRoute.WaypointType.BRIDGE && advisedY > terrainHeight) {
            // Bridge goes UP: trust coarse Y (even for small rises)
            return advisedY;
        }

        // Only override for significant elevation differences (>= 4).
        int diff = Math.abs(advisedY - terrainHeight);
        // Differences of 0 to 3 blocks always keep the terrain height, and only TUNNEL advice may
        // go below it.
        if (diff >= 4) {
            // Tunnel: use coarse Y.
            // Other advice never lowers the track below terrain.
            if (coarseSegment.elevation().elevationAdvice() != CoarseRoute.WaypointType.TUNNEL
                    && advisedY < terrainHeight) {
                return terrainHeight;
            }
            return advisedY;
        }

        return terrainHeight;
    }

    /**
     * Distributes lateral offsets to bezier segments based on the coarse route.
     * Each bezier segment is shifted so its end follows the coarse geometry line,
     * chaining each segment's start to the previous segment's end.
     *
     * @param segments      The planned segments (modified in place)
     * @param coarseSegment The coarse route segment (may be null)
     */
    static void distributeLateralFromCoarseRoute(
            List<PathSegment> segments,
            @Nullable CoarseRoute.CoarseSegment coarseSegment) {

        if (coarseSegment == null || segments.isEmpty()) return;

        // Geometry-based lateral:
        // 1. Project each segment's endpoint onto the coarse geometry line to find
        //    where along the coarse segment the rail should be.
        // 2. Compute net lateral change from each segment's START (which may include
        //    chained lateral from previous segment) to that target.
        // 3. Apply chained lateral shift to all segments so they stay on the offset line.
        //
        // Lateral displacement is capped by what each S-curve can accommodate:
        // max lateral change = forward_length² / (4 × minCurveRadius)

        BlockPos geoStart = coarseSegment.geometry().start();
        BlockPos geoEnd = coarseSegment.geometry().end();
        Direction segDir = coarseSegment.geometry().startDirection();
        // A NORTH/SOUTH heading moves forward on Z, so lateral is X; otherwise lateral is Z.
        boolean lateralIsX = (segDir == Direction.NORTH || segDir == Direction.SOUTH);
        int totalLateral = lateralIsX
                ? geoEnd.getX() - geoStart.getX()
                : geoEnd.getZ() - geoStart.getZ();
        // A coarse segment with no lateral displacement leaves every segment untouched.
        if (totalLateral == 0) return;

        double gDx = geoEnd.getX() - geoStart.getX();
        double gDz = geoEnd.getZ() - geoStart.getZ();
        double geoLen = Math.sqrt(gDx * gDx + gDz * gDz);
        if (geoLen < 1) return;

        boolean bankingEnabled = RailwaysUntoldConfig.areBankingCurvesEnabled();
        // The radius comes from the global config, not from the planner's PathPlannerConfig.
        int minRadius = RailwaysUntoldConfig.getMinCurveRadius();

        // Only a placeholder; the first bezier that is processed sets the chain from its own
        // start.
        int chainedLat = lateralIsX ? segments.get(0).getStart().getX() : segments.get(0).getStart().getZ();
        boolean chainStarted = false; // First shifted segment keeps its own start

        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            // Other segments, and beziers across the coarse route's heading, keep their shape and move with the chain.
            if (segment.type != PathSegment.Type.BEZIER || segment.getStartDirection().getAxis() != segDir.getAxis()) {
                // Segments before the first processed bezier keep their positions; after it, each
                // is moved to start where the chain ends.
                if (chainStarted) {
                    int delta = chainedLat - (lateralIsX ? segment.getStart().getX() : segment.getStart().getZ());
                    if (delta != 0) segments.set(i, shiftedLateral(segments.get(i), delta, lateralIsX));
                    BlockPos end = segments.get(i).getEndPosition();
                    chainedLat = lateralIsX ? end.getX() : end.getZ();
                }
                continue;
            }
            BezierSegment bezier = (BezierSegment) segment;

            // When banking is disabled, don't add lateral change to segments with height changes,
            // but still apply the chain so subsequent segments follow at the right offset.
            if (!bankingEnabled && bezier.start.getY() != bezier.end.getY()) {
                if (chainStarted) {
                    int currentLat = lateralIsX ? bezier.start.getX() : bezier.start.getZ();
                    int delta = chainedLat - currentLat;
                    if (delta != 0) {
                        BlockPos newStart = offsetLateral(bezier.start, delta, lateralIsX);
                        BlockPos newEnd = offsetLateral(bezier.end, delta, lateralIsX);
                        segments.set(i, new BezierSegment(newStart, bezier.getStartDirection(), newEnd, bezier.endDirection));
                        chainedLat = lateralIsX ? newEnd.getX() : newEnd.getZ();
                    } else {
                        chainedLat = lateralIsX ? bezier.end.getX() : bezier.end.getZ();
                    }
                }
                continue;
            }

            // Where the coarse route wants the lateral to be at the end of this segment
            int startLat = chainStarted ? chainedLat
                    : (lateralIsX ? bezier.start.getX() : bezier.start.getZ());
            // Projects the end as it would sit after the chain shift, not the unshifted end.
            BlockPos endForProjection = chainStarted
                    ? offsetLateral(bezier.end, startLat - (lateralIsX ? bezier.start.getX() : bezier.start.getZ()), lateralIsX)
                    : bezier.end;

            double tEnd = projectOntoCoarseSegment(endForProjection, geoStart, gDx, gDz, geoLen);
            int targetEndLat;
            if (lateralIsX) {
                targetEndLat = (int) Math.round(geoStart.getX() + tEnd * (geoEnd.getX() - geoStart.getX()));
            } else {
                targetEndLat = (int) Math.round(geoStart.getZ() + tEnd * (geoEnd.getZ() - geoStart.getZ()));
            }

            int netLateralChange = targetEndLat - startLat;

            // Cap by S-curve geometry: max_offset = forward_length² / (4 × minRadius)
            int forwardLength = lateralIsX
                    ? Math.abs(bezier.end.getZ() - bezier.start.getZ())
                    : Math.abs(bezier.end.getX() - bezier.start.getX());

            // A bezier with less than 2 blocks of forward travel adds no lateral change, but it is
            // still moved to follow the chain.
            if (forwardLength < 2) {
                // No forward distance — can't apply lateral
                netLateralChange = 0;
            } else {
                // E.g. forward length 20 and minRadius 10 allow at most 400 / 40 = 10 blocks of
                // lateral change.
                double maxLateralChange = (double) (forwardLength * forwardLength) / (4.0 * minRadius);
                if (Math.abs(netLateralChange) > maxLateralChange) {
                    netLateralChange = (int) Math.round(Math.signum(netLateralChange) * maxLateralChange);
                }
            }

            int endLat = startLat + netLateralChange;

            // Apply chained shift to the original start/end positions
            int currentStartLat = lateralIsX ? bezier.start.getX() : bezier.start.getZ();
            int currentEndLat = lateralIsX ? bezier.end.getX() : bezier.end.getZ();
            int startShift = startLat - currentStartLat;
            int endShift = endLat - currentEndLat;

            // An unchanged segment still starts the chain, so later segments are measured from its
            // end.
            if (startShift == 0 && endShift == 0) {
                chainedLat = endLat;
                chainStarted = true;
                continue;
            }

            BlockPos newStart = offsetLateral(bezier.start, startShift, lateralIsX);
            BlockPos newEnd = offsetLateral(bezier.end, endShift, lateralIsX);
            // The original start and end directions are kept; only the endpoints move sideways.
            segments.set(i, new BezierSegment(newStart, bezier.getStartDirection(), newEnd, bezier.endDirection));
            chainedLat = endLat;
            chainStarted = true;
        }
    }

    /**
     * Y is kept, so lateral moves never change heights set by the elevation pass.
     */
    private static BlockPos offsetLateral(BlockPos pos, int delta, boolean lateralIsX) {
        return lateralIsX
                ? new BlockPos(pos.getX() + delta, pos.getY(), pos.getZ())
                : new BlockPos(pos.getX(), pos.getY(), pos.getZ() + delta);
    }

    /** The segment moved sideways by {@code delta}, its shape kept. */
    private static PathSegment shiftedLateral(PathSegment segment, int delta, boolean lateralIsX) {
        BlockPos start = offsetLateral(segment.getStart(), delta, lateralIsX);
        Direction dir = segment.getStartDirection();
        if (segment instanceof BezierSegment b) {
            return new BezierSegment(start, dir, offsetLateral(b.end, delta, lateralIsX), b.endDirection);
        } else if (segment instanceof BridgeSegment b) {
            return new BridgeSegment(start, dir, b.getLength(), b.getElevationChange());
        } else if (segment instanceof CurveSegment c) {
            return new CurveSegment(start, dir, c.radius, c.turnLeft, c.getElevationChange());
        } else if (segment instanceof TunnelSegment t) {
            return new TunnelSegment(start, dir, t.getLength());
        } else if (segment instanceof ElevatedTunnelSegment t) {
            return new ElevatedTunnelSegment(start, dir, t.getLength(), t.getElevationChange());
        } else if (segment instanceof SCurve45Segment sc) {
            return new SCurve45Segment(start, dir, sc.radius, sc.diagonalLength, sc.shiftLeft, sc.getElevationChange());
        }
        return segment;
    }

    /**
     * Projects a position onto the coarse segment line, returning the parameter t ∈ [0, 1]
     * representing where along the coarse segment this position falls.
     */
    private static double projectOntoCoarseSegment(
            BlockPos pos, BlockPos geoStart, double gDx, double gDz, double geoLen) {
        // Same clamped projection as the height interpolation; a point beyond either end maps to 0
        // or 1.
        double px = pos.getX() - geoStart.getX();
        double pz = pos.getZ() - geoStart.getZ();
        return Math.max(0, Math.min(1, (px * gDx + pz * gDz) / (geoLen * geoLen)));
    }
}
