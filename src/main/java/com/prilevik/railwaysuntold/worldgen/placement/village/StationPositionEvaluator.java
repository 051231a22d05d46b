/*
 * Picks a station position and approach path for a village, given a start point and heading.
 * evaluate walks the runways in the given order, skipping vertical directions. For each runway it
 * checks that the chunks are loaded and the exit corridor is clear, then tries candidates nearest
 * the runway middle until one passes the platform, city, path-planning and approach checks. The
 * shortest successful path wins. Unloaded chunks gathered along the way make a failed result ask
 * for deferral, while blocked runways only add a reason to the message.
 */
package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityGridSource;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.LostCitiesMode;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlannerConfig;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageBounds;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageStationBuilder;
import com.prilevik.railwaysuntold.worldgen.village.util.PathClearanceScanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Chooses where on a village's runways the station goes: for each runway (one per approach
 * direction, see {@link VillageEdgeFinder#findStationZone}) it checks the runway is loaded and its
 * exit corridor clear, samples positions along it, and keeps the first position (nearest the
 * runway middle) with a clear platform and a planned, clear approach path from the head. Across
 * runways the shortest approach wins.
 */
public class StationPositionEvaluator {
    /** Distance between sampled station positions along a runway. */
    private static final int SAMPLE_INTERVAL = 16;

    /**
     * distFromCenter orders the candidates on a runway; lower values are tried first.
     */
    public record CandidatePosition(BlockPos stationPosition, BlockPos entryPoint, int distFromCenter) {}

    /** The chosen position, or why none was found ({@code missingChunks}: what a deferred choice waits for). */
    public record MultiRunwayResult(boolean success, boolean needsDefer, String failureReason,
                                    CandidatePosition selectedPosition, PlannedPath selectedPath,
                                    VillageEdgeFinder.StationZone selectedRunway, Direction approachDirection,
                                    Set<ChunkPos> missingChunks) {
        /**
         * Deferral is requested exactly when at least one missing chunk was gathered; the set is
         * copied immutably.
         */
        static MultiRunwayResult failure(Set<ChunkPos> missingChunks, String reason) {
            return new MultiRunwayResult(false, !missingChunks.isEmpty(), reason, null, null, null, null,
                Set.copyOf(missingChunks));
        }
    }

    /** Tries the two runways on the planned approach axis ({@code preferredDir} first). */
    public static MultiRunwayResult findBestPositionForPlannedApproach(ServerLevel level, VillageBounds bounds,
                                                                       BlockPos start, Direction currentDir,
                                                                       Direction preferredDir) {
        // Only the two directions on preferredDir's axis are tried, preferredDir first.
        return evaluate(level, bounds, start, currentDir, List.of(preferredDir, preferredDir.getOpposite()));
    }

    /** Tries the runways of all four approach directions ({@code preferredDir} first). */
    public static MultiRunwayResult findBestPositionAcrossRunways(ServerLevel level, VillageBounds bounds,
                                                                  BlockPos start, Direction currentDir,
                                                                  Direction preferredDir) {
        // The LinkedHashSet drops repeats and keeps first-insertion order. With preferredDir SOUTH
        // and currentDir EAST, the order is SOUTH, EAST, NORTH, WEST.
        Set<Direction> order = new LinkedHashSet<>();
        order.add(preferredDir);
        order.add(currentDir);
        Direction.Plane.HORIZONTAL.stream().forEach(order::add);
        return evaluate(level, bounds, start, currentDir, List.copyOf(order));
    }

    private static MultiRunwayResult evaluate(ServerLevel level, VillageBounds bounds, BlockPos start,
                                              Direction currentDir, List<Direction> approachDirs) {
        Set<ChunkPos> missing = new LinkedHashSet<>();
        List<String> reasons = new ArrayList<>();
        MultiRunwayResult best = null;
        double bestLength = Double.MAX_VALUE;
        // With no city grid for this level, the city-chunk check is skipped.
        CityGridSource grid = LostCitiesMode.sourceFor(level);

        for (Direction approach : approachDirs) {
            // Skips a vertical direction, for example an UP currentDir passed in through the order
            // list.
            if (approach.getAxis() == Direction.Axis.Y) {
                continue;
            }
            VillageEdgeFinder.StationZone runway = VillageEdgeFinder.findStationZone(level, bounds, approach);
            if (!isRunwayLoaded(level, runway, missing)) {
                // Its exit corridor is checked next (two chunks past the runway's end): wait for it as well.
                for (int i = 1; i <= 2; i++) {
                    // Adds the chunks 16 and 32 blocks past trackEnd, along the track direction.
                    missing.add(new ChunkPos(runway.trackEnd.relative(runway.trackDirection, 16 * i)));
                }
                reasons.add(approach + ": runway chunks not loaded");
                continue;
            }
            StationPathValidator.ExitValidationResult exit =
                StationPathValidator.validateExitCorridor(runway.trackEnd, runway.trackDirection, level);
            if (exit.isDeferred()) {
                missing.addAll(exit.missingChunks());
                reasons.add(approach + ": exit corridor not loaded");
                continue;
            }
            if (!exit.isClear()) {
                reasons.add(approach + ": exit corridor blocked");
                continue;
            }

            List<CandidatePosition> candidates =
                new ArrayList<>(StationCandidateGenerator.generateCandidates(runway, level, SAMPLE_INTERVAL));
            // Candidates are sorted by distance from the runway middle. The loop breaks on the
            // first success, so each runway yields at most one position.
            candidates.sort(Comparator.comparingInt(CandidatePosition::distFromCenter));
            String runwayReason = "no candidate";
            for (CandidatePosition candidate : candidates) {
                // The platform runs from the station position along the track direction, as long
                // as the builder makes the station there.
                BlockPos platformEnd = candidate.stationPosition().relative(runway.trackDirection,
                    VillageStationBuilder.stationLength(level, candidate.stationPosition()));
                if (!PathClearanceScanner.scanPathForStructures(level, candidate.stationPosition(), platformEnd,
                        runway.trackDirection).isClear()) {
                    runwayReason = "platform blocked at " + candidate.stationPosition().toShortString();
                    continue;
                }
                if (grid != null && reachesCity(grid, candidate.stationPosition(), platformEnd, runway.trackDirection)) {
                    runwayReason = "platform in a city chunk at " + candidate.stationPosition().toShortString();
                    continue;
                }
                // The planned path starts at start facing currentDir and must arrive at the entry
                // point in the runway's track direction.
                PlannedPath path = PathPlanner.planPath(start, currentDir, candidate.entryPoint(),
                    runway.trackDirection, PathPlannerConfig.forStation());
                if (!path.valid) {
                    runwayReason = "no path (" + path.invalidReason + ")";
                    continue;
                }
                StationPathValidator.PathScanResult scan = StationPathValidator.validateApproachPath(path, level);
                if (!scan.clear()) {
                    runwayReason = "approach " + scan.reason();
                    continue;
                }
                double length = pathLength(start, path);
                // The comparison is strict, so on equal lengths the earlier runway in the order
                // keeps the win.
                if (length < bestLength) {
                    bestLength = length;
                    best = new MultiRunwayResult(true, false, null, candidate, path, runway, approach, Set.of());
                }
                // A null reason marks this runway as successful, so it adds nothing to the failure
                // message.
                runwayReason = null;
                break;
            }
            if (runwayReason != null) {
                reasons.add(approach + ": " + runwayReason);
            }
        }

        // A success is returned even if other runways were waiting on chunks; those missing chunks
        // are dropped.
        if (best != null) {
            return best;
        }
        String reason = String.join("; ", reasons);
        TrackLogger.info("[STATION-EVAL] No station position found near {}: {}", start.toShortString(), reason);
        // Deferral is asked for if any runway lacked chunks, even when other runways failed for
        // other reasons.
        return MultiRunwayResult.failure(missing, reason);
    }

    /** Whether the station's footprint (its platform, as wide as the builder registers it) reaches a city chunk. */
    private static boolean reachesCity(CityGridSource grid, BlockPos from, BlockPos to, Direction trackDir) {
        // The start is shifted to one side of the track and the end to the other, so the segment
        // runs corner to corner across the platform footprint.
        BlockPos a = from.relative(trackDir.getClockWise(), VillageStationBuilder.FOOTPRINT_HALF_WIDTH);
        BlockPos b = to.relative(trackDir.getCounterClockWise(), VillageStationBuilder.FOOTPRINT_HALF_WIDTH);
        return ConnectedBoundaryTracker.getChunksSpannedBySegment(a, b).stream().anyMatch(c -> grid.isCity(c.x, c.z));
    }

    /** Whether the runway's ends and station position are loaded; adds the chunks that aren't to {@code missing}. */
    private static boolean isRunwayLoaded(ServerLevel level, VillageEdgeFinder.StationZone runway, Set<ChunkPos> missing) {
        boolean loaded = true;
        for (BlockPos pos : List.of(runway.trackStart, runway.stationPosition, runway.trackEnd)) {
            // getChunkNow gives null for a chunk that is not loaded; shifting right by 4 turns
            // block coordinates into chunk coordinates.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                missing.add(new ChunkPos(pos));
                loaded = false;
            }
        }
        return loaded;
    }

    private static double pathLength(BlockPos start, PlannedPath path) {
        // Sums straight-line distances from start through each segment end. Start (0,64,0) with
        // ends (3,64,4) and (3,64,10) gives 5 + 6 = 11.
        double length = 0;
        BlockPos previous = start;
        for (var segment : path.segments) {
            BlockPos end = segment.getEndPosition();
            length += Math.sqrt(previous.distSqr(end));
            previous = end;
        }
        return length;
    }
}
