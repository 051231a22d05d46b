package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Finds a 90° curve that takes a head around an obstacle box ahead: tries the turn away from the
 * obstacle's centre first (or the preferred side), largest radius first, and keeps the first curve
 * whose arc stays out of the box and passes the curve validation (slope, loaded chunks, crossings).
 */
public final class AvoidanceCurveCalculator {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Radius step between two tries. */
    private static final int RADIUS_STEP = 4;

    private AvoidanceCurveCalculator() {
    }

    /** Both sides, the side away from the obstacle first. */
    public static Optional<PlacementDecision> findCurveAroundObstacleBothDirections(
            ServerLevel level, BlockPos start, Direction direction, BoundingBox obstacle,
            TerrainScanner.TerrainScan scan, String description) {
        return findCurveAroundObstacleBothDirections(level, start, direction, obstacle, scan, description, null);
    }

    /** Both sides, {@code preferLeft} first when given, else the side away from the obstacle. */
    public static Optional<PlacementDecision> findCurveAroundObstacleBothDirections(
            ServerLevel level, BlockPos start, Direction direction, BoundingBox obstacle,
            TerrainScanner.TerrainScan scan, String description, @Nullable Boolean preferLeft) {
        boolean firstLeft = preferLeft != null ? preferLeft : obstacleIsRight(start, direction, obstacle);
        for (boolean turnLeft : new boolean[] {firstLeft, !firstLeft}) {
            CurveParameterDecider.CurveParameters params = findCurve(level, start, direction, obstacle, turnLeft);
            if (params != null) {
                LOGGER.debug("[AVOID-CURVE] Around {}: {}", description, params);
                return Optional.of(PlacementDecision.curve(params, scan));
            }
        }
        LOGGER.debug("[AVOID-CURVE] No curve around {} from {} going {}", description, start.toShortString(), direction);
        return Optional.empty();
    }

    @Nullable
    private static CurveParameterDecider.CurveParameters findCurve(ServerLevel level, BlockPos start, Direction direction,
                                                                  BoundingBox obstacle, boolean turnLeft) {
        int min = RailwaysUntoldConfig.getMinCurveRadius();
        for (int radius = RailwaysUntoldConfig.getMaxCurveRadius(); radius >= min; radius -= RADIUS_STEP) {
            CurveParameterDecider.CurveParameters params =
                CurveParameterDecider.createWithRadius(level, start, direction, radius, turnLeft, 0, false);
            if (params == null || entersBox(params, obstacle)) continue;
            if (CurveParameterDecider.validateCurve(level, params, true)) return params;
        }
        return null;
    }

    /** Whether any point of the arc lies inside the obstacle box (its X/Z footprint, within its height). */
    static boolean entersBox(CurveParameterDecider.CurveParameters params, BoundingBox box) {
        for (BlockPos p : CurveParameterDecider.arcPositions(params)) {
            if (p.getX() >= box.minX() && p.getX() <= box.maxX()
                && p.getZ() >= box.minZ() && p.getZ() <= box.maxZ()
                && p.getY() >= box.minY() && p.getY() <= box.maxY()) {
                return true;
            }
        }
        return false;
    }

    /** True when the obstacle's centre lies to the right of the travel direction (so turn left). */
    static boolean obstacleIsRight(BlockPos start, Direction direction, BoundingBox box) {
        double cx = (box.minX() + box.maxX()) / 2.0 - start.getX();
        double cz = (box.minZ() + box.maxZ()) / 2.0 - start.getZ();
        Direction right = direction.getClockWise();
        return cx * right.getStepX() + cz * right.getStepZ() > 0;
    }
}
