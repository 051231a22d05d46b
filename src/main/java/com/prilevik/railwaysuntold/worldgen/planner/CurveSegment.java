/*
 * Describes a 90° turn of fixed radius in a planned path. The end block and end heading are
 * computed once from the planned start. execute rebuilds the exact-radius curve parameters from
 * the head's real position and heading, with the rise measured to the stored end, and only
 * advances the state's cursor when those parameters exist.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A 90° arc of the given radius, turning left (counter-clockwise) or right (clockwise),
 * optionally banked by {@code elevationChange}.
 */
public class CurveSegment extends PathSegment {
    public final int radius;
    public final boolean turnLeft;
    private final int elevationChange;
    private final BlockPos end;
    private final Direction endDirection;

    public CurveSegment(BlockPos start, Direction direction, int radius, boolean turnLeft, int elevationChange) {
        super(Type.CURVE, start, direction);
        this.radius = radius;
        this.turnLeft = turnLeft;
        this.elevationChange = elevationChange;
        // The endpoint is fixed here from the planned start; later execution measures elevation
        // against it, so the end height stays the same whatever height the head reaches the curve
        // at.
        this.end = CreateTrackUtil.calculateCurveEndpoint(start, direction, turnLeft, 90, radius, elevationChange);
        // A left turn rotates the heading counter-clockwise, so NORTH ends WEST; a right turn ends
        // EAST.
        this.endDirection = turnLeft ? direction.getCounterClockWise() : direction.getClockWise();
    }

    @Override
    public BlockPos getEndPosition() {
        return end;
    }

    @Override
    public Direction getEndDirection() {
        return endDirection;
    }

    /** Arc length of the quarter circle. */
    @Override
    public int getLength() {
        // Example: radius 16 gives π·16/2 ≈ 25.13, rounded to 25 blocks.
        return (int) Math.round(Math.PI * radius / 2.0);
    }

    public int getElevationChange() {
        return elevationChange;
    }

    @Override
    public PlacementDecision execute(PathExecutionContext ctx) {
        BlockPos from = ctx.currentPos();
        // Uses the head's current heading rather than startDirection, so the turn is taken
        // relative to how the head actually arrived.
        CurveParameterDecider.CurveParameters params = CurveParameterDecider.createWithExactRadius(
            from, ctx.currentDir(), radius, turnLeft, elevationFrom(from));
        // With no valid parameters the cursor is left on this segment and null goes back to the
        // executor.
        if (params == null) {
            return null;
        }
        ctx.state().advanceToNextSegment();
        return PlacementDecision.curve(params, ctx.scan());
    }

    @Override
    public String toString() {
        return String.format("Curve[%s %s r=%d %s -> %s, elevation=%+d]",
            start, startDirection, radius, turnLeft ? "LEFT" : "RIGHT", end, elevationChange);
    }
}
