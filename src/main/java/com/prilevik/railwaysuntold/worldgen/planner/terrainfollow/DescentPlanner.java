package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Finds a downhill destination on the way from a high start to a much lower
 * target.
 *
 * <p>Scans the eight headings that do not point behind the rail's travel
 * direction, finds the lowest ground each reaches, and returns the end point of
 * the descent run along the heading that drops the most, with alignment toward
 * the target as a tie-breaker.
 */
public final class DescentPlanner {

    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final double SQRT2 = Math.sqrt(2.0);

    private DescentPlanner() {
    }

    /**
     * @return the downhill descent end point, or {@code null} if no heading steps
     *     down far enough or the target is not meaningfully lower than the start
     */
    @Nullable
    public static BlockPos planDescent(NoiseTerrainSampler sampler, BlockPos start,
                                       Direction headDir, BlockPos target, int maxStepY) {
        int hdx = headDir.getStepX();
        int hdz = headDir.getStepZ();
        double bearingDx = target.getX() - start.getX();
        double bearingDz = target.getZ() - start.getZ();
        double bearingLen = Math.hypot(bearingDx, bearingDz);
        // Only descend when the target is at least 24 blocks below the start.
        if (target.getY() >= start.getY() - TerrainFollowWeights.MIN_DESCENT_DROP) return null;

        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        final int interval = 8;  // sampling step along each heading
        // Only scan headings within 90 degrees of headDir (forward half).
        for (int dir = 0; dir < DX.length; dir++) {
            int dx = DX[dir];
            int dz = DZ[dir];
            // Perpendicular headings (dot 0) are kept, so a horizontal headDir scans five
            // headings. UP or DOWN has zero X and Z steps and lets all eight through.
            if (dx * hdx + dz * hdz < 0) continue;
            // Dividing diagonals by sqrt 2 keeps destAlign within [-1, 1]. Diagonal samples are
            // still about 11.3 blocks apart rather than 8.
            double headingLen = (dx != 0 && dz != 0) ? SQRT2 : 1.0;
            // Alignment of this heading with the target bearing, [-1,1].
            double destAlign = bearingLen < 1.0 ? 0.0
                : (dx * bearingDx + dz * bearingDz) / (headingLen * bearingLen);
            // Walk the run (up to ~1.3 km) and find the LOWEST point it reaches, not the
            // first that beats the start. Stop at ocean or river, or once the ground
            // climbs more than 8 blocks above the lowest point found.
            int minGround = start.getY();
            // minGround starts at the start height, so only ground strictly below the start can
            // become a floor. The rise stop applies only once a floor exists.
            BlockPos baseP = null;
            for (int k = 1; k <= TerrainFollowWeights.MAX_DESCENT_SCAN_STEPS; k++) {
                int wx = start.getX() + dx * k * interval;
                int wz = start.getZ() + dz * k * interval;
                if (sampler.isLikelyOcean(wx, wz) || sampler.isLikelyRiver(wx, wz)) break;
                int g = sampler.getBaseHeight(wx, wz);
                if (g < minGround) {
                    // New lowest point (ties keep the nearer one).
                    minGround = g;
                    baseP = new BlockPos(wx, g, wz);
                } else if (baseP != null && g > minGround + TerrainFollowWeights.DESCENT_RISE_TOLERANCE) {
                    // Climbed well above the found floor: the valley turned back up. Stop.
                    break;
                }
            }
            if (baseP == null || start.getY() - baseP.getY() < TerrainFollowWeights.MIN_DESCENT_DROP) continue;
            int drop = start.getY() - baseP.getY();
            // Run length: enough steps of at most maxStepY each to cover the drop.
            int dropSteps = (int) Math.ceil((double) drop / maxStepY);
            // The end point depends only on the drop, so it can fall short of or beyond where the
            // floor was sampled. Its Y is the floor height regardless.
            BlockPos endPoint = new BlockPos(
                start.getX() + dx * dropSteps * interval, baseP.getY(),
                start.getZ() + dz * dropSteps * interval);
            // Lower score wins: larger drop first, alignment with the target as a bonus.
            double score = -drop * TerrainFollowWeights.DESCENT_DROP_WEIGHT - destAlign * TerrainFollowWeights.DESCENT_DEST_ALIGN_WEIGHT;
            // Strict less-than keeps the earlier heading in DX order when scores are equal.
            if (score < bestScore) {
                bestScore = score;
                best = endPoint;
            }
        }
        return best;
    }
}
