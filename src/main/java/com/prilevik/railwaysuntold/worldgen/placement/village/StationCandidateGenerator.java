/*
 * Samples station candidates from a runway's trackStart toward its trackEnd at a fixed interval,
 * placing each at ground level and recording its whole-block distance from the runway's station
 * position. The station position itself is added at distance 0 when no sample lies close enough to
 * it.
 */
package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.prilevik.railwaysuntold.worldgen.village.RunwayPositionCalculator;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Generates candidate positions along runways for station placement.
 * Handles position sampling and candidate list construction.
 */
class StationCandidateGenerator {

    /**
     * Generates candidate positions along the runway, sampling at regular intervals.
     * All candidates are placed at ground level.
     */
    static List<StationPositionEvaluator.CandidatePosition> generateCandidates(
            VillageEdgeFinder.StationZone runway, ServerLevel level, int sampleInterval) {

        List<StationPositionEvaluator.CandidatePosition> candidates = new ArrayList<>();

        BlockPos start = runway.trackStart;
        BlockPos end = runway.trackEnd;
        BlockPos center = runway.stationPosition;

        int dx = end.getX() - start.getX();
        int dz = end.getZ() - start.getZ();
        // Truncated to whole blocks; for example, dx=30 and dz=40 give 50.
        int runwayLength = (int) Math.sqrt(dx * dx + dz * dz);

        // With a zero-length runway the only candidate is the grounded center.
        if (runwayLength < 1) {
            int y = RunwayPositionCalculator.getGroundLevel(level, center.getX(), center.getZ());
            BlockPos groundCenter = new BlockPos(center.getX(), y, center.getZ());
            candidates.add(new StationPositionEvaluator.CandidatePosition(groundCenter, groundCenter, 0));
            return candidates;
        }

        // A unit step direction. With length 50 and interval 10 the loop samples 0, 10, …, 50, six
        // points. The end itself is included only when the length is a multiple of the interval.
        // The interval must be positive, or dist never advances.
        double normDx = (double) dx / runwayLength;
        double normDz = (double) dz / runwayLength;

        for (int dist = 0; dist <= runwayLength; dist += sampleInterval) {
            // The int cast truncates toward zero, so diagonal samples can fall up to a block
            // short.
            int x = start.getX() + (int) (normDx * dist);
            int z = start.getZ() + (int) (normDz * dist);

            int y = RunwayPositionCalculator.getGroundLevel(level, x, z);
            BlockPos stationPos = new BlockPos(x, y, z);
            // The entry point is the station position itself for every sample.
            BlockPos entryPoint = stationPos;

            int distFromCenter = (int) Math.sqrt(
                Math.pow(x - center.getX(), 2) + Math.pow(z - center.getZ(), 2)
            );

            candidates.add(new StationPositionEvaluator.CandidatePosition(stationPos, entryPoint, distFromCenter));
        }

        // Distance to the center is Manhattan and includes Y. With interval 10 a sample must be
        // within 4 blocks; with interval 1 the threshold is 0, so the center is always added.
        boolean centerIncluded = candidates.stream()
            .anyMatch(c -> c.stationPosition().distManhattan(center) < sampleInterval / 2);

        // Appended last with distance 0, after all the runway samples.
        if (!centerIncluded) {
            int y = RunwayPositionCalculator.getGroundLevel(level, center.getX(), center.getZ());
            BlockPos groundCenter = new BlockPos(center.getX(), y, center.getZ());
            candidates.add(new StationPositionEvaluator.CandidatePosition(groundCenter, groundCenter, 0));
        }

        return candidates;
    }
}
