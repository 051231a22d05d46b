package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class PathPlanner {

    /**
     * Positive when to is ahead along dir and negative when it is behind, e.g. NORTH from z=10 to
     * z=4 gives 6. Any non-horizontal dir gives 0.
     */
    public static int calculateForwardDistance(BlockPos from, Direction dir, BlockPos to) {
        return switch (dir) {
            case NORTH -> from.getZ() - to.getZ();
            case SOUTH -> to.getZ() - from.getZ();
            case EAST -> to.getX() - from.getX();
            case WEST -> from.getX() - to.getX();
            default -> 0;
        };
    }

    /**
     * Signed sideways offset of {@code to} from the line through {@code from} along {@code dir}:
     * positive to the right (clockwise side), negative to the left.
     */
    public static int calculateLateralOffset(BlockPos from, Direction dir, BlockPos to) {
        return switch (dir) {
            case NORTH -> to.getX() - from.getX();
            case SOUTH -> from.getX() - to.getX();
            case EAST -> to.getZ() - from.getZ();
            case WEST -> from.getZ() - to.getZ();
            default -> 0;
        };
    }

    /** True when the target lies behind the head on its travel axis. */
    public static boolean isTargetBehind(BlockPos from, Direction dir, BlockPos target) {
        return calculateForwardDistance(from, dir, target) < 0;
    }

    /**
     * Plans a path from {@code start} heading {@code dir} that arrives at {@code target}
     * heading {@code targetDir}: a Bezier (absorbing small lateral offsets), a 45° S-curve
     * for lateral offsets a Bezier cannot take, or lead-in, 90° curve and run-out when the
     * target heading is perpendicular. The height difference is spread over the path.
     */
    public static PlannedPath planPath(BlockPos start, Direction dir, BlockPos target, Direction targetDir,
                                       PathPlannerConfig config) {
        int forward = calculateForwardDistance(start, dir, target);
        int lateral = calculateLateralOffset(start, dir, target);
        // Opposite headings are never planned here; they go through planUTurn.
        if (targetDir == dir.getOpposite()) {
            return PlannedPath.invalid("Target heading " + targetDir + " is opposite to " + dir + "; U-turn needed");
        }
        // A perpendicular target must also lie strictly ahead.
        if (forward <= 0) {
            return PlannedPath.invalid("Target " + target.toShortString() + " is not ahead of " + start.toShortString());
        }

        List<PathSegment> segments = new ArrayList<>();
        if (targetDir == dir) {
            int minRadius = Math.max(1, config.getMinCurveRadius());
            // Largest lateral offset a single Bezier takes, forward²/(4·minRadius). For example,
            // forward 20 with radius 10 allows a shift of 10.
            double bezierLateralLimit = (double) forward * forward / (4.0 * minRadius);
            if (Math.abs(lateral) <= config.getAlignmentThreshold() || Math.abs(lateral) <= bezierLateralLimit) {
                segments.add(new BezierSegment(start, dir, target, dir));
            } else {
                double sin45 = Math.sin(Math.PI / 4);
                int radius = minRadius;
                // The two 45° arcs shift sideways by 2r(1−sin45) ≈ 0.586r. The diagonal covers the
                // rest at sin45 per block. Lateral 20 with r=10 gives diagonalLength 20 and
                // forwardUsed ≈ 28.3.
                double arcShift = 2 * radius * (1 - sin45);
                int diagonalLength = (int) Math.max(0, Math.round((Math.abs(lateral) - arcShift) / sin45));
                double forwardUsed = 2 * radius * sin45 + diagonalLength * sin45;
                if (forwardUsed > forward) {
                    return PlannedPath.invalid("Not enough room ahead (" + forward + ") for a lateral shift of " + lateral);
                }
                // A negative lateral means the target is to the left, so the shift goes left.
                SCurve45Segment scurve = new SCurve45Segment(start, dir, radius, diagonalLength, lateral < 0, 0);
                segments.add(scurve);
                // A trailing Bezier is added only if the target is still ahead after the S-curve.
                if (calculateForwardDistance(scurve.getEndPosition(), dir, target) > 0) {
                    segments.add(new BezierSegment(scurve.getEndPosition(), dir, target, dir));
                }
            }
        } else {
            boolean turnLeft = targetDir == dir.getCounterClockWise();
            // Positive when the target lies on the side being turned toward.
            int side = turnLeft ? -lateral : lateral;
            // Clamped to [min, max] and otherwise to min(forward, side). Since min wins, a small
            // forward or side leaves radius at min and the next check rejects it. For example,
            // forward 30, side 12, min 8 and max 20 give radius 12 and a lead-in of 18.
            int radius = Math.max(config.getMinCurveRadius(), Math.min(config.getMaxCurveRadius(), Math.min(forward, side)));
            if (side < radius || forward < radius) {
                return PlannedPath.invalid("Target " + target.toShortString() + " too close for a curve of radius " + radius);
            }
            BlockPos curveStart = start;
            // The curve uses the last radius blocks of forward distance, so a lead-in exists only
            // when forward exceeds radius.
            if (forward - radius > 0) {
                curveStart = start.relative(dir, forward - radius);
                segments.add(new BezierSegment(start, dir, curveStart, dir));
            }
            CurveSegment curve = new CurveSegment(curveStart, dir, radius, turnLeft, 0);
            segments.add(curve);
            if (calculateForwardDistance(curve.getEndPosition(), targetDir, target) > 0) {
                segments.add(new BezierSegment(curve.getEndPosition(), targetDir, target, targetDir));
            }
        }

        // Height is spread before the slope check, so each segment is tested with its final rise
        // against length × max slope ratio.
        segments = spreadElevation(segments, start.getY(), target.getY());
        for (PathSegment segment : segments) {
            int rise = Math.abs(segment.getEndPosition().getY() - segment.getStart().getY());
            if (rise > segment.getLength() * RailwaysUntoldConfig.getMaxSlopeRatio()) {
                return PlannedPath.invalid("Slope to " + target.toShortString() + " too steep in " + segment);
            }
        }
        // segments is never empty here, because every branch that reaches this point adds at least
        // one piece.
        PathSegment last = segments.get(segments.size() - 1);
        return PlannedPath.success(segments, last.getEndPosition(), last.getEndDirection());
    }

    /**
     * Plans a U-turn toward a target behind the head: two 90° curves turning to the
     * target's side with a straight between them so the head comes back on the target's
     * line, heading the opposite way.
     */
    public static PlannedPath planUTurn(BlockPos start, Direction dir, BlockPos target, PathPlannerConfig config) {
        // Neither target height nor forward distance is used. The sign of lateral picks the side,
        // and both curves have zero rise.
        int lateral = calculateLateralOffset(start, dir, target);
        boolean turnLeft = lateral < 0;
        int radius = Math.max(config.getMinCurveRadius(), Math.min(config.getMaxCurveRadius(), Math.abs(lateral) / 2));
        List<PathSegment> segments = new ArrayList<>();
        CurveSegment first = new CurveSegment(start, dir, radius, turnLeft, 0);
        segments.add(first);
        BlockPos secondStart = first.getEndPosition();
        Direction across = first.getEndDirection();
        // Rejected when |lateral| < 2r. For example, lateral 30 with min 8 and max 12 gives r=12
        // and a straight of 6. A lateral of 0 always fails.
        int straight = Math.abs(lateral) - 2 * radius;
        if (straight < 0) {
            return PlannedPath.invalid("Target " + target.toShortString() + " too near the head's line for a U-turn of radius " + radius);
        }
        if (straight > 0) {
            BlockPos straightEnd = secondStart.relative(across, straight);
            segments.add(new BezierSegment(secondStart, across, straightEnd, across));
            secondStart = straightEnd;
        }
        CurveSegment second = new CurveSegment(secondStart, across, radius, turnLeft, 0);
        segments.add(second);
        return PlannedPath.success(segments, second.getEndPosition(), second.getEndDirection());
    }

    /** Rebuilds the segments so the height goes from startY to endY in proportion to length. */
    private static List<PathSegment> spreadElevation(List<PathSegment> segments, int startY, int endY) {
        int total = 0;
        // Each piece counts as at least 1, so a zero-length piece still gets a share and total is
        // never 0.
        for (PathSegment s : segments) total += Math.max(1, s.getLength());
        List<PathSegment> result = new ArrayList<>();
        int done = 0;
        int y = startY;
        BlockPos from = segments.get(0).getStart().atY(startY);
        for (PathSegment s : segments) {
            done += Math.max(1, s.getLength());
            // Y is computed from the cumulative fraction rather than by adding per-piece rises, so
            // rounding never accumulates and the last piece ends exactly at endY. For example,
            // 64→70 over lengths 10 and 20 gives 66, then 70.
            int nextY = startY + (int) Math.round((endY - startY) * (double) done / total);
            int rise = nextY - y;
            PathSegment rebuilt;
            if (s instanceof CurveSegment c) {
                rebuilt = new CurveSegment(from, c.getStartDirection(), c.radius, c.turnLeft, rise);
            } else if (s instanceof SCurve45Segment sc) {
                rebuilt = new SCurve45Segment(from, sc.getStartDirection(), sc.radius, sc.diagonalLength, sc.shiftLeft, rise);
            } else {
                // Any segment that is neither a curve nor an S-curve is cast to BezierSegment.
                // Other types throw ClassCastException.
                BezierSegment b = (BezierSegment) s;
                // Keeps the planned end XZ and takes only the new Y.
                rebuilt = new BezierSegment(from, b.getStartDirection(), b.end.atY(nextY), b.endDirection);
            }
            result.add(rebuilt);
            // Keep the chain joined: the next piece starts where this one ends (XZ of the plan, new Y).
            from = rebuilt.getEndPosition();
            y = nextY;
        }
        return result;
    }
}
