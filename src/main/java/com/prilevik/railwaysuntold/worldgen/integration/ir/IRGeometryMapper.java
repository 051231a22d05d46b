package com.prilevik.railwaysuntold.worldgen.integration.ir;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.backend.CurveEndpointMath;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Pure geometry: maps IR placements onto compass yaws and segment specs.
 * <p>
 * Compass: South=0°, East=90°, North=180°, West=270°; diagonals lie halfway between.
 */
public final class IRGeometryMapper {

    private IRGeometryMapper() {}

    /** Segment geometry kinds. */
    public enum Kind { STRAIGHT, CUSTOM }

    /** Compass yaw (degrees) for a cardinal travel direction.
     *  Throws for a non-track direction (UP/DOWN). */
    public static float yawOf(Direction direction) {
        return switch (direction) {
            case SOUTH -> 0f;
            case EAST -> 90f;
            case NORTH -> 180f;
            case WEST -> 270f;
            default -> throw new IllegalArgumentException("Not a cardinal track direction: " + direction);
        };
    }

    public static float yawOf(DiagonalDirection diag) {
        return switch (diag) {
            case SOUTHEAST -> 45f;
            case NORTHEAST -> 135f;
            case NORTHWEST -> 225f;
            case SOUTHWEST -> 315f;
        };
    }

    /** The opposite compass yaw. */
    public static float reversed(float yaw) {
        // Inputs in [0, 360) stay in [0, 360); for example, 270 gives 450 % 360 = 90.
        return (yaw + 180f) % 360f;
    }

    /** A flat straight run from start to end; length counts both end cells. */
    public static IRSegmentSpec straight(BlockPos start, BlockPos end, Direction direction) {
        // Length is the Manhattan distance plus one, counting both end cells. From (0,y,0) to
        // (4,y,0) the length is 5. Y is ignored.
        int length = Math.abs(end.getX() - start.getX()) + Math.abs(end.getZ() - start.getZ()) + 1;
        float yaw = yawOf(direction);
        // The rise is forced to 0 here even if the end Y differs from the start Y.
        return new IRSegmentSpec(Kind.STRAIGHT, start, end.getX() - start.getX(), 0,
                end.getZ() - start.getZ(), yaw, reversed(yaw), length);
    }

    /** A straight run that may change height between start and end. */
    public static IRSegmentSpec slopedStraight(BlockPos start, BlockPos end, Direction direction) {
        float yaw = yawOf(direction);
        return new IRSegmentSpec(Kind.CUSTOM, start,
                end.getX() - start.getX(), end.getY() - start.getY(), end.getZ() - start.getZ(),
                yaw, reversed(yaw), 0);
    }

    /** A diagonal run along the yaw of {@code diag}. */
    public static IRSegmentSpec diagonal(BlockPos start, BlockPos end, DiagonalDirection diag) {
        float yaw = yawOf(diag);
        return new IRSegmentSpec(Kind.CUSTOM, start,
                end.getX() - start.getX(), end.getY() - start.getY(), end.getZ() - start.getZ(),
                yaw, reversed(yaw), 0);
    }

    /** A curve from the request's start to its end, leaving along its start direction and arriving along its end direction. */
    public static IRSegmentSpec curve(BezierPlacementRequest request) {
        return new IRSegmentSpec(Kind.CUSTOM, request.start,
                request.end.getX() - request.start.getX(), request.end.getY() - request.start.getY(),
                request.end.getZ() - request.start.getZ(),
                yawOf(request.startDirection), reversed(yawOf(request.endDirection)), 0);
    }

    /** A transition between a cardinal and a diagonal direction, in either order. */
    public static IRSegmentSpec diagonalTransition(BlockPos start, BlockPos end, Direction cardinal,
                                                   DiagonalDirection diagonal, boolean enteringDiagonal) {
        // When entering the diagonal the run starts on the cardinal yaw, and when leaving it
        // starts on the diagonal yaw.
        float startYaw = enteringDiagonal ? yawOf(cardinal) : yawOf(diagonal);
        float endYaw = enteringDiagonal ? yawOf(diagonal) : yawOf(cardinal);
        return new IRSegmentSpec(Kind.CUSTOM, start,
                end.getX() - start.getX(), end.getY() - start.getY(), end.getZ() - start.getZ(),
                startYaw, reversed(endYaw), 0);
    }

    /** A segment: kind, origin, offset to the end, start yaw, reversed end yaw, and length (STRAIGHT only). */
    public record IRSegmentSpec(Kind kind, BlockPos origin, double dx, double dy, double dz,
                                float startYaw, float endYawReversed, int length) {
        public boolean hasGrade() {
            return dy != 0.0;
        }

        public double chordLength() {
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** A 90-degree switch: origin, through and branch directions, chirality, radius and both endpoints. */
    public record IRSwitchSpec(BlockPos origin, Direction throughDirection, Direction branchDirection,
                               boolean left, int radius, BlockPos throughEndpoint, BlockPos branchEndpoint) {}

    /** Powered rail cell and lever position controlling a switch. */
    public record SwitchControlSite(BlockPos poweredRail, BlockPos lever) {}

    /** Builds a switch spec; the branch direction must be perpendicular to the through direction. */
    public static IRSwitchSpec nativeSwitch(BlockPos origin, Direction throughDirection,
                                            Direction branchDirection, int radius) {
        // Chirality is true only when the branch equals the left of the through direction. The
        // branch must then match getPerpendicularDirection for that chirality, so a branch
        // parallel to the through direction throws.
        boolean left = DirectionUtil.getLeftDirection(throughDirection) == branchDirection;
        Direction expectedBranch = DirectionUtil.getPerpendicularDirection(throughDirection, left);
        if (branchDirection != expectedBranch) throw new IllegalArgumentException(
                "Branch direction " + branchDirection + " is not perpendicular to " + throughDirection);

        // Radii of 0 or below are raised to 1, and both endpoints use that clamped radius.
        int safeRadius = Math.max(1, radius);
        BlockPos throughEndpoint = origin.relative(throughDirection, safeRadius);
        BlockPos branchEndpoint = CurveEndpointMath.calculateCurveEndpoint(
                origin, throughDirection, left, 90, safeRadius, 0);
        return new IRSwitchSpec(origin, throughDirection, branchDirection, left,
                safeRadius, throughEndpoint, branchEndpoint);
    }

    /** Picks the candidate rail farthest toward the control side whose lever cell lies outside the footprint; null if none. */
    public static SwitchControlSite selectSwitchControlSite(IRSwitchSpec spec, List<BlockPos> candidateRails,
                                                            List<BlockPos> fullFootprint, int redstoneRadius) {
        // The lever goes on the side opposite the branch.
        Direction controlSide = spec.branchDirection().getOpposite();
        // Set.copyOf throws if the footprint contains a null element.
        Set<BlockPos> footprint = Set.copyOf(fullFootprint);
        // Candidates must share the origin's Y and lie within a square of side 2*redstoneRadius+1
        // around it. They are ordered by how far they reach toward the control side, farthest
        // first. With control side WEST and origin x=0, a rail at x=-2 (projection 2) is tried
        // before one at x=-1. Equal projections keep list order.
        return candidateRails.stream()
                .filter(cell -> cell.getY() == spec.origin().getY())
                .filter(cell -> Math.abs(cell.getX() - spec.origin().getX()) <= redstoneRadius
                        && Math.abs(cell.getZ() - spec.origin().getZ()) <= redstoneRadius)
                .sorted((a, b) -> Integer.compare(
                        projection(b, spec.origin(), controlSide),
                        projection(a, spec.origin(), controlSide)))
                .map(cell -> new SwitchControlSite(cell, cell.relative(controlSide)))
                .filter(site -> !footprint.contains(site.lever()))
                .findFirst()
                .orElse(null);
    }

    private static int projection(BlockPos pos, BlockPos origin, Direction direction) {
        // Dot product of the XZ offset with the direction's step; Y never contributes.
        return (pos.getX() - origin.getX()) * direction.getStepX()
                + (pos.getZ() - origin.getZ()) * direction.getStepZ();
    }

    /** Whether a bezier request is really a flat straight line along its start direction with no elevation change. */
    public static boolean isFlatStraightLine(BezierPlacementRequest request) {
        // All three checks must pass before the position test. After it, start equal to end
        // returns false because the delta must be strictly forward, and an UP or DOWN direction
        // also returns false.
        if (request.startDirection != request.endDirection) return false;
        if (request.elevationChange != 0) return false;
        if (request.start.getY() != request.end.getY()) return false;

        Direction dir = request.startDirection;
        if (dir.getAxis() == Direction.Axis.X) {
            if (request.start.getZ() != request.end.getZ()) return false;
            int delta = request.end.getX() - request.start.getX();
            return dir == Direction.EAST ? delta > 0 : delta < 0;
        }
        if (dir.getAxis() == Direction.Axis.Z) {
            if (request.start.getX() != request.end.getX()) return false;
            int delta = request.end.getZ() - request.start.getZ();
            return dir == Direction.SOUTH ? delta > 0 : delta < 0;
        }
        return false;
    }
}
