package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.util.track.SlopeValidator;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.BezierCrossingDetector;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Builds and validates the geometry of circular curves: a quarter (90°) or eighth (45°) turn of
 * a given radius from a cardinal heading, with an elevation change spread along the arc.
 */
public final class CurveParameterDecider {

    /** Arc angles a curve may have. */
    public static final int FULL_ANGLE = 90;
    public static final int HALF_ANGLE = 45;

    private CurveParameterDecider() {
    }

    /** Geometry of one curve. {@code end} is where the arc ends (Y includes the elevation change). */
    public static final class CurveParameters {
        public final BlockPos start;
        public final BlockPos end;
        public final Direction trackDirection;
        public final boolean turnLeft;
        public final int radius;
        public final int angle;
        public final int elevationChange;

        public CurveParameters(BlockPos start, BlockPos end, Direction trackDirection, boolean turnLeft,
                               int radius, int angle, int elevationChange) {
            this.start = start;
            this.end = end;
            this.trackDirection = trackDirection;
            this.turnLeft = turnLeft;
            this.radius = radius;
            this.angle = angle;
            this.elevationChange = elevationChange;
        }

        /** Heading after a 90° curve (the turn side); for 45° curves the cardinal it bends toward. */
        public Direction endDirection() {
            return turnLeft ? DirectionUtil.getLeftDirection(trackDirection)
                    : DirectionUtil.getRightDirection(trackDirection);
        }

        /** Horizontal arc length, in blocks. */
        public int arcLength() {
            return Math.max(1, (int) Math.round(radius * Math.toRadians(angle)));
        }

        @Override
        public String toString() {
            return "Curve[" + start.toShortString() + " -> " + end.toShortString() + " " + trackDirection
                    + (turnLeft ? " left" : " right") + " r=" + radius + " a=" + angle + " dy=" + elevationChange + "]";
        }
    }

    /**
     * A curve of exactly {@code radius} (no clamping to the configured range) with the given
     * elevation change.
     */
    public static CurveParameters createWithExactRadius(BlockPos start, Direction direction, int radius,
                                                        boolean turnLeft, int elevationChange) {
        return build(start, direction, radius, turnLeft, FULL_ANGLE, elevationChange);
    }

    /**
     * A curve with the radius clamped to what the configuration and the active backend allow.
     * Returns null when the curve cannot reach its end within the maximum slope or its end lies in
     * an unloaded chunk.
     *
     * @param elevationChange vertical movement between start and end of the curve
     * @param halfCurve       true for a 45° arc, false for 90°
     */
    @Nullable
    public static CurveParameters createWithRadius(ServerLevel level, BlockPos start, Direction direction,
                                                   int radius, boolean turnLeft, int elevationChange,
                                                   boolean halfCurve) {
        int clamped = clampRadius(radius);
        CurveParameters params = build(start, direction, clamped, turnLeft,
                halfCurve ? HALF_ANGLE : FULL_ANGLE, elevationChange);
        if (!SlopeValidator.isValidSlope(params.arcLength(), Math.abs(elevationChange))) {
            return null;
        }
        if (ChunkSafeBlockAccess.getBlockStateNonBlocking(level, params.end) == null) {
            return null;
        }
        return params;
    }

    /**
     * A curve whose elevation change heads for {@code target}'s Y, limited to the maximum slope
     * along the arc. Returns null when the end lies in an unloaded chunk.
     */
    @Nullable
    public static CurveParameters createWithElevationTowardTarget(ServerLevel level, BlockPos start,
                                                                  Direction direction, int radius,
                                                                  boolean turnLeft, BlockPos target,
                                                                  boolean halfCurve) {
        int clamped = clampRadius(radius);
        int angle = halfCurve ? HALF_ANGLE : FULL_ANGLE;
        int arc = build(start, direction, clamped, turnLeft, angle, 0).arcLength();
        int maxRise = (int) (Math.max(0, SlopeValidator.getEffectiveDistance(arc))
                * RailwaysUntoldConfig.getMaxSlopeRatio());
        int rise = Math.max(-maxRise, Math.min(maxRise, target.getY() - start.getY()));
        while (rise != 0 && !SlopeValidator.isValidSlope(arc, Math.abs(rise))) {
            rise -= Integer.signum(rise);
        }
        return createWithRadius(level, start, direction, clamped, turnLeft, rise, halfCurve);
    }

    /** Validates a curve against slope, loaded chunks and (when asked) crossings with existing track. */
    public static boolean validateCurve(ServerLevel level, CurveParameters params, boolean checkConflicts) {
        return validateCurve(level, params, checkConflicts, null);
    }

    /**
     * Validates a curve: radius at least the backend minimum, slope within limits, every arc
     * position loaded, the end not buried deep below the terrain, and (when {@code checkConflicts})
     * no crossing with existing track other than {@code excludeSegment}.
     */
    public static boolean validateCurve(ServerLevel level, CurveParameters params, boolean checkConflicts,
                                        @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {
        if (params == null) {
            return false;
        }
        if (params.radius < RailwaysUntoldConfig.getMinCurveRadius()) {
            return false;
        }
        if (!SlopeValidator.isValidSlope(params.arcLength(), Math.abs(params.elevationChange))) {
            return false;
        }
        if (!unloadedChunks(level, params).isEmpty()) {
            return false;
        }
        if (!checkConflicts) {
            return true;
        }
        return BezierCrossingDetector.detectCrossingAlongPath(level, arcPositions(params), params.trackDirection,
                excludeSegment) == null;
    }

    /** The chunks of the arc's positions that are not loaded. */
    public static Set<ChunkPos> unloadedChunks(ServerLevel level, CurveParameters params) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (BlockPos pos : arcPositions(params)) {
            if (ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos) == null) {
                chunks.add(new ChunkPos(pos));
            }
        }
        return chunks;
    }

    /** Block positions along the arc from start to end, one per horizontal block of arc length. */
    public static List<BlockPos> arcPositions(CurveParameters params) {
        Direction turn = params.endDirection();
        int steps = params.arcLength();
        double angleRad = Math.toRadians(params.angle);
        List<BlockPos> positions = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double theta = angleRad * t;
            double forward = params.radius * Math.sin(theta);
            double lateral = params.radius * (1 - Math.cos(theta));
            int x = (int) Math.round(params.start.getX() + params.trackDirection.getStepX() * forward + turn.getStepX() * lateral);
            int z = (int) Math.round(params.start.getZ() + params.trackDirection.getStepZ() * forward + turn.getStepZ() * lateral);
            int y = params.start.getY() + (int) Math.round(params.elevationChange * t);
            BlockPos pos = new BlockPos(x, y, z);
            if (positions.isEmpty() || !positions.get(positions.size() - 1).equals(pos)) {
                positions.add(pos);
            }
        }
        return positions;
    }

    private static CurveParameters build(BlockPos start, Direction direction, int radius, boolean turnLeft,
                                         int angle, int elevationChange) {
        Direction turn = turnLeft ? DirectionUtil.getLeftDirection(direction) : DirectionUtil.getRightDirection(direction);
        double theta = Math.toRadians(angle);
        int forward = (int) Math.round(radius * Math.sin(theta));
        int lateral = (int) Math.round(radius * (1 - Math.cos(theta)));
        BlockPos end = start.offset(direction.getStepX() * forward + turn.getStepX() * lateral,
                elevationChange,
                direction.getStepZ() * forward + turn.getStepZ() * lateral);
        return new CurveParameters(start, end, direction, turnLeft, radius, angle, elevationChange);
    }

    private static int clampRadius(int radius) {
        int min = RailwaysUntoldConfig.getMinCurveRadius();
        int max = RailwaysUntoldConfig.getMaxCurveRadius();
        return Math.max(min, Math.min(max, radius));
    }
}
