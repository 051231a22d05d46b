package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.prilevik.railwaysuntold.worldgen.village.RunwayPositionCalculator;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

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
            VillageEdgeFinder.StationZone runway, class_3218 level, int sampleInterval) {

        List<StationPositionEvaluator.CandidatePosition> candidates = new ArrayList<>();

        class_2338 start = runway.trackStart;
        class_2338 end = runway.trackEnd;
        class_2338 center = runway.stationPosition;

        int dx = end.method_10263() - start.method_10263();
        int dz = end.method_10260() - start.method_10260();
        int runwayLength = (int) Math.sqrt(dx * dx + dz * dz);

        if (runwayLength < 1) {
            int y = RunwayPositionCalculator.getGroundLevel(level, center.method_10263(), center.method_10260());
            class_2338 groundCenter = new class_2338(center.method_10263(), y, center.method_10260());
            candidates.add(new StationPositionEvaluator.CandidatePosition(groundCenter, groundCenter, 0));
            return candidates;
        }

        double normDx = (double) dx / runwayLength;
        double normDz = (double) dz / runwayLength;

        for (int dist = 0; dist <= runwayLength; dist += sampleInterval) {
            int x = start.method_10263() + (int) (normDx * dist);
            int z = start.method_10260() + (int) (normDz * dist);

            int y = RunwayPositionCalculator.getGroundLevel(level, x, z);
            class_2338 stationPos = new class_2338(x, y, z);
            class_2338 entryPoint = stationPos;

            int distFromCenter = (int) Math.sqrt(
                Math.pow(x - center.method_10263(), 2) + Math.pow(z - center.method_10260(), 2)
            );

            candidates.add(new StationPositionEvaluator.CandidatePosition(stationPos, entryPoint, distFromCenter));
        }

        boolean centerIncluded = candidates.stream()
            .anyMatch(c -> c.stationPosition().method_19455(center) < sampleInterval / 2);

        if (!centerIncluded) {
            int y = RunwayPositionCalculator.getGroundLevel(level, center.method_10263(), center.method_10260());
            class_2338 groundCenter = new class_2338(center.method_10263(), y, center.method_10260());
            candidates.add(new StationPositionEvaluator.CandidatePosition(groundCenter, groundCenter, 0));
        }

        return candidates;
    }
}
