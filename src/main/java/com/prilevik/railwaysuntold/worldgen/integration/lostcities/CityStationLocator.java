/*
 * Chooses railway targets around Lost Cities terrain. findNearestCityStation scans square rings of
 * chunks outward from the head's chunk. From the first ring that yields any, it returns the
 * nearest city center that is not behind the head, is far enough from placed stations, passes the
 * optional filter and is unclaimed, wrapped as a VillageInfo of the city target type.
 * selectHeadFacingApproach picks the nearest station plan whose arrival lies in a 90-degree cone
 * ahead of the head. pullOutsideCityBody walks from a target toward a start point in 16-block
 * steps until it leaves city chunks.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.village.StationPlan;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class CityStationLocator {
    public static final String CITY_TARGET_TYPE = "lostcity";
    public static final String CITY_STREET_TYPE = "lostcity_street";

    private CityStationLocator() {}

    @Nullable
    public static VillageInfo findNearestCityStation(
            CityGridSource grid,
            BlockPos headPos,
            Direction headDir,
            int searchRadiusBlocks,
            int minSpacingBlocks,
            List<BlockPos> placedStations,
            Predicate<UUID> isClaimed,
            @Nullable Predicate<BlockPos> centerFilter
    ) {
        int headChunkX = headPos.getX() >> 4;
        int headChunkZ = headPos.getZ() >> 4;
        // The block radius is rounded up to whole chunks, with a minimum of one. For example, 100
        // blocks gives 115/16 = 7.
        int maxRadiusChunks = Math.max(1, (searchRadiusBlocks + 15) / 16);

        // Rings are searched in increasing Chebyshev distance, and the result is the nearest
        // candidate within the first non-empty ring.
        for (int r = 0; r <= maxRadiusChunks; r++) {
            VillageInfo best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (Long l : ringChunks(headChunkX, headChunkZ, r)) {
                long packed = l;
                // This reverses pack. The arithmetic shift restores x, and the int cast keeps the
                // low 32 bits, which brings back a negative z.
                int cx = (int) (packed >> 32);
                int cz = (int) packed;
                if (!grid.isCityCenter(cx, cz)) {
                    continue;
                }
                CitySample sample = new CitySample(cx, cz, grid.surfaceY(cx, cz));
                BlockPos center = sample.centerBlock();

                if (!DirectionUtil.isNotBehind(headPos, center, headDir)) {
                    continue;
                }
                if (tooCloseToPlaced(center, placedStations, minSpacingBlocks)) {
                    continue;
                }
                if (centerFilter != null && !centerFilter.test(center)) {
                    continue;
                }

                // The candidate is built before the claim check because claims are keyed by its
                // villageId.
                VillageInfo candidate = new VillageInfo(center, CITY_TARGET_TYPE, 1, CITY_TARGET_TYPE);
                if (isClaimed.test(candidate.villageId)) {
                    continue;
                }

                double dist = DirectionUtil.horizontalDistance(headPos, center);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    /**
     * A distance strictly below minSpacingBlocks rejects the center, so a station exactly at the
     * spacing distance is allowed.
     */
    private static boolean tooCloseToPlaced(BlockPos center, List<BlockPos> placedStations, int minSpacingBlocks) {
        for (BlockPos placed : placedStations) {
            if (DirectionUtil.horizontalDistance(center, placed) < minSpacingBlocks) {
                return true;
            }
        }
        return false;
    }

    // Chunks on the square ring at Chebyshev distance r around the center.
    private static List<Long> ringChunks(int centerX, int centerZ, int r) {
        // Ring r holds 8r chunks; for example, r = 1 gives the 8 neighbours of the center.
        List<Long> chunks = new ArrayList<>();
        if (r == 0) {
            chunks.add(pack(centerX, centerZ));
            return chunks;
        }
        for (int dx = -r; dx <= r; dx++) {
            chunks.add(pack(centerX + dx, centerZ - r));
            chunks.add(pack(centerX + dx, centerZ + r));
        }
        // The side columns skip the corners because the top and bottom rows already added them.
        for (int dz = -r + 1; dz <= r - 1; dz++) {
            chunks.add(pack(centerX - r, centerZ + dz));
            chunks.add(pack(centerX + r, centerZ + dz));
        }
        return chunks;
    }

    /**
     * Uses the same packing as CityFootprint: x in the high 32 bits and z in the low 32 bits.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Nullable
    public static StationPlan selectHeadFacingApproach(List<StationPlan> plans, BlockPos headPos, Direction headDir) {
        // Returns null when no plan's arrival is inside the cone.
        StationPlan best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (StationPlan plan : plans) {
            BlockPos arrival = plan.arrivalPos();
            if (!isWithinApproachCone(headPos, arrival, headDir)) {
                continue;
            }
            double dist = DirectionUtil.horizontalDistance(headPos, arrival);
            if (dist < bestDist) {
                bestDist = dist;
                best = plan;
            }
        }
        return best;
    }

    public static boolean isWithinApproachCone(BlockPos headPos, BlockPos target, Direction dir) {
        // forward is the offset projected on the facing step, and lateral is the absolute
        // projection on its clockwise step. Requiring lateral <= forward admits a target within 45
        // degrees either side. For example, facing south with the target 5 south and 3 east gives
        // forward 5 and lateral 3, so it is inside. A target at the head itself has forward 0 and
        // is rejected.
        int forward = (target.getX() - headPos.getX()) * dir.getStepX()
                + (target.getZ() - headPos.getZ()) * dir.getStepZ();
        int lateral = Math.abs((target.getX() - headPos.getX()) * dir.getClockWise().getStepX()
                + (target.getZ() - headPos.getZ()) * dir.getClockWise().getStepZ());
        return forward > 0 && lateral <= forward;
    }

    /**
     * Samples start at the target and move toward `from`, one chunk-length per step.
     */
    public static BlockPos pullOutsideCityBody(CityGridSource grid, BlockPos from, BlockPos target) {
        double dx = from.getX() - target.getX();
        double dz = from.getZ() - target.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // If the two points coincide there is no direction to walk, so the target is returned.
        if (len < 1e-6) {
            return target;
        }
        double stepX = dx / len * 16.0;
        double stepZ = dz / len * 16.0;
        double x = target.getX();
        double z = target.getZ();
        // For len = 40, maxSteps is 3, so samples fall at 0, 16, 32 and 48 blocks, just past
        // `from`. If every sample is city, `from` is returned.
        int maxSteps = (int) (len / 16.0) + 1;
        for (int i = 0; i <= maxSteps; i++) {
            if (!grid.isCity((int) x >> 4, (int) z >> 4)) {
                // A target that is already outside the city is returned unchanged. Later samples
                // are truncated to ints and keep the target's Y.
                return i == 0 ? target : new BlockPos((int) x, target.getY(), (int) z);
            }
            x += stepX;
            z += stepZ;
        }
        return from;
    }
}
