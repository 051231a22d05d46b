package com.prilevik.railwaysuntold.worldgen.placement.companion;

import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Derives the companion-track specs for a double-track line from one
 * already-computed primary planner decision. The companion segment geometry is
 * computed here from the same curve parameters / mirrored endpoints as the
 * primary.
 *
 * <p>Pure planning — no level access, no create calls. Type-specific feasibility
 * (e.g. a curve whose companion radius would drop below the minimum) turns into
 * an explicit skip with a reason.
 */
public final class CompanionPlanner {

    private CompanionPlanner() {
    }

    /** Inputs derived from the placer's walker state / head context. */
    public record Inputs(
            Direction initialDirection,
            Direction travelDir,
            BlockPos primaryEnd,
            int branchDepth,
            int separation,
            int minCurveRadius,
            int tunnelLength
    ) {
    }

    /** Companion plan: segment specs or an explicit skip reason. */
    public record CompanionPlan(List<CompanionSegmentSpec> segments, String skipReason) {

        public static CompanionPlan of(CompanionSegmentSpec... specs) {
            // With no specs the list is empty, so the plan reports isSkip() with a null reason.
            return new CompanionPlan(List.of(specs), null);
        }

        public static CompanionPlan skip(String reason) {
            return new CompanionPlan(List.of(), reason);
        }

        /**
         * Skip is decided by the empty segment list, not by whether a reason is set.
         */
        public boolean isSkip() {
            return segments.isEmpty();
        }
    }

    /**
     * Plans the companion track for one decision. Branch heads are single-track.
     */
    public static CompanionPlan plan(PlacementDecision decision, Inputs in) {
        // Branch depth is checked before the decision type, so no branch head ever gets a
        // companion, stations included.
        if (in.branchDepth() > 0) {
            return CompanionPlan.skip("branch heads are single track");
        }
        return switch (decision.getType()) {
            case STRAIGHT -> planStraight(decision, in);
            case CURVE -> planCurve(decision, in);
            case BEZIER -> planMirroredBezier(decision, in, false, "bezier");
            case TUNNEL -> planTunnel(decision, in);
            case BRIDGE -> planMirroredBezier(decision, in, true, "bridge");
            case ELEVATED_TUNNEL -> planMirroredBezier(decision, in, false, "elevated-tunnel");
            case SCURVE_45 -> planSCurve45(decision, in);
            case STATION -> CompanionPlan.skip("station is shared between both tracks");
            case BRANCH -> planBranch(decision, in);
            default -> CompanionPlan.skip("no companion for " + decision.getType());
        };
    }

    /** Parallel straight between the offset primary start and end. */
    private static CompanionPlan planStraight(PlacementDecision decision, Inputs in) {
        Direction dir = in.travelDir();
        BlockPos start = offset(decision.getStart(), in, dir);
        // The start is offset from the decision's start but the end from the primary's actual end.
        // Both use the same travel direction, so the two points stay on one parallel line.
        BlockPos end = offset(in.primaryEnd(), in, dir);
        return CompanionPlan.of(new CompanionSegmentSpec.Straight(start, end, dir));
    }

    /**
     * Toward-curves use the reduced radius (skip if below the minimum);
     * outward-curves use the enlarged radius. The endpoint is recomputed from
     * the companion geometry rather than offset from the primary endpoint.
     */
    private static CompanionPlan planCurve(PlacementDecision decision, Inputs in) {
        CurveParameterDecider.CurveParameters params = decision.getCurveParams();
        if (params == null) {
            return CompanionPlan.skip("curve decision without parameters");
        }
        // The curve's own track direction is used, not the walker's travel direction, for both the
        // side test and the offsets.
        Direction dir = params.trackDirection;
        boolean toward = CompanionGeometry.turnsTowardCompanion(in.initialDirection(), dir,
                params.turnLeft);
        // Feasibility is checked before the radius is computed, so a toward-curve never gets a
        // radius below the minimum.
        if (!CompanionGeometry.isCurveFeasible(params.radius, toward, in.separation(),
                in.minCurveRadius())) {
            return CompanionPlan.skip("companion curve radius below minimum (primary="
                    + params.radius + ")");
        }
        int companionRadius = CompanionGeometry.companionCurveRadius(params.radius, toward,
                in.separation());
        BlockPos start = offset(params.start, in, dir);
        // The endpoint comes from the companion radius, not from offsetting the primary endpoint.
        // A toward-curve's exit is therefore closer in than the primary's.
        BlockPos end = curveEndpoint(start, dir, params.turnLeft, companionRadius,
                params.elevationChange);
        Direction endDir = params.turnLeft
                ? DirectionUtil.getLeftDirection(dir)
                : DirectionUtil.getRightDirection(dir);
        return CompanionPlan.of(new CompanionSegmentSpec.Bezier(start, end, dir, endDir,
                params.elevationChange, false, "curve"));
    }

    /**
     * Mirrors a planned bezier/bridge: both endpoints offset toward the
     * companion, straight-in straight-out, with the primary's elevation change.
     */
    private static CompanionPlan planMirroredBezier(PlacementDecision decision, Inputs in,
                                                    boolean withSupports, String kind) {
        // A decision without its own direction falls back to the walker's travel direction. The
        // same applies in the tunnel and S-curve planners.
        Direction dir = decision.getDirection() != null ? decision.getDirection() : in.travelDir();
        BlockPos start = offset(decision.getStart(), in, dir);
        BlockPos end = offset(in.primaryEnd(), in, dir);
        // Elevation is taken from the real primary endpoint relative to the decision start, not
        // from the decision's stored elevation change.
        int elevationChange = in.primaryEnd().getY() - decision.getStart().getY();
        return CompanionPlan.of(new CompanionSegmentSpec.Bezier(start, end, dir, dir,
                elevationChange, withSupports, kind));
    }

    /** Parallel straight of the tunnel's length from the offset start. */
    private static CompanionPlan planTunnel(PlacementDecision decision, Inputs in) {
        Direction dir = decision.getDirection() != null ? decision.getDirection() : in.travelDir();
        BlockPos start = offset(decision.getStart(), in, dir);
        // The tunnel end comes from the tunnel length, not from the primary end, so the companion
        // is always a level straight of that length.
        BlockPos end = start.relative(dir, in.tunnelLength());
        return CompanionPlan.of(new CompanionSegmentSpec.Straight(start, end, dir));
    }

    /** S-curve with the primary's parameters, started from the offset position. */
    private static CompanionPlan planSCurve45(PlacementDecision decision, Inputs in) {
        Direction dir = decision.getDirection() != null ? decision.getDirection() : in.travelDir();
        BlockPos start = offset(decision.getStart(), in, dir);
        // The S-curve keeps the primary's shift side and radius. Its end is derived from these
        // later rather than stored here.
        return CompanionPlan.of(new CompanionSegmentSpec.SCurve(start, dir,
                decision.getScurve45Radius(), decision.getScurve45DiagonalLength(),
                decision.isScurve45ShiftLeft(), decision.getElevationChange()));
    }

    /** The companion continues straight past the branch unless the branch leaves
     *  on the companion's side. */
    private static CompanionPlan planBranch(PlacementDecision decision, Inputs in) {
        Direction travelDir = in.travelDir();
        Direction companionDir = CompanionGeometry.companionDirection(in.initialDirection(),
                travelDir);
        // The companion is dropped only when the branch leaves on the companion's own side. Any
        // other branch direction keeps a straight.
        if (decision.getBranchDirection() == companionDir) {
            return CompanionPlan.skip("branch junction replaces companion on that side");
        }
        BlockPos start = offset(decision.getStart(), in, travelDir);
        // A distance of zero or less falls back to 16. The end is distance - 1 blocks ahead, so 16
        // gives an end 15 blocks from the start.
        int distance = decision.getDistance() > 0 ? decision.getDistance() : 16;
        BlockPos end = start.relative(travelDir, distance - 1);
        return CompanionPlan.of(new CompanionSegmentSpec.Bezier(start, end, travelDir, travelDir, 0,
                false, "branch-companion-straight"));
    }

    /** Shortest run, along the track, over which a companion run leaves the primary track. */
    public static final int MIN_DIVERGE_LENGTH = 16;

    /**
     * The first segment of a companion run leaves the primary track, so the two tracks are one
     * network: the same segment, started on the primary track at {@code primaryStart} instead of
     * beside it, as a bezier sliding across to the companion segment's end. Null when the segment
     * turns (curves, S-curves) or is too short to cross over; such a segment can't start a run.
     */
    public static CompanionSegmentSpec divergeFrom(BlockPos primaryStart, CompanionSegmentSpec spec) {
        if (primaryStart == null) {
            return null;
        }
        BlockPos end;
        Direction dir;
        boolean withSupports = false;
        String kind = "diverge";
        // Only straights and beziers that do not turn can diverge. Curves, whose start and end
        // directions differ, and S-curves return null.
        if (spec instanceof CompanionSegmentSpec.Straight straight) {
            end = straight.end();
            dir = straight.direction();
        } else if (spec instanceof CompanionSegmentSpec.Bezier bezier
                && bezier.startDirection() == bezier.endDirection()) {
            end = bezier.end();
            dir = bezier.startDirection();
            withSupports = bezier.withSupports();
            kind = bezier.kind() + "-diverge";
        } else {
            return null;
        }
        // This is the distance along the travel direction only, and lateral offset is ignored.
        // Facing EAST with primaryStart x=0 and end x=20 gives 20. An end behind the start gives a
        // negative value and is rejected.
        int along = (end.getX() - primaryStart.getX()) * dir.getStepX()
                + (end.getZ() - primaryStart.getZ()) * dir.getStepZ();
        if (along < MIN_DIVERGE_LENGTH) {
            return null;
        }
        // The elevation is recomputed from the real start, which is the primary start, not the
        // companion start the spec was planned from.
        return new CompanionSegmentSpec.Bezier(primaryStart, end, dir, dir,
                end.getY() - primaryStart.getY(), withSupports, kind);
    }

    private static BlockPos offset(BlockPos pos, Inputs in, Direction travelDir) {
        return CompanionGeometry.offset(pos, in.initialDirection(), travelDir, in.separation());
    }

    /**
     * Exit point of a quarter-circle curve of the given radius turning by the
     * given flag, starting at {@code start} facing {@code dir}.
     */
    static BlockPos curveEndpoint(BlockPos start, Direction dir, boolean turnLeft, int radius,
                                  int elevationChange) {
        Direction turnDir = turnLeft
                ? DirectionUtil.getLeftDirection(dir)
                : DirectionUtil.getRightDirection(dir);
        // A quarter turn moves radius blocks forward and radius blocks sideways. Radius 15 with
        // dir step (0,0,1) and turn step (1,0,0) gives an offset of (15, elevationChange, 15).
        return start.offset(
                dir.getStepX() * radius + turnDir.getStepX() * radius,
                elevationChange,
                dir.getStepZ() * radius + turnDir.getStepZ() * radius
        );
    }
}
