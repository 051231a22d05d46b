/*
 * Describes a sideways shift that keeps the heading: a 45° arc, a diagonal straight and a 45° arc
 * back. The end block is fixed at construction through the shared S-curve geometry. execute lays
 * the shape from the head's current position and heading, with the rise measured to that end.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.util.placement.SCurve45Geometry;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A lateral shift made of a 45° arc, a diagonal straight of {@code diagonalLength} and a
 * 45° arc back; it leaves on the heading it entered with.
 */
public class SCurve45Segment extends PathSegment {
    public final int radius;
    public final int diagonalLength;
    public final boolean shiftLeft;
    private final int elevationChange;
    private final BlockPos end;

    public SCurve45Segment(BlockPos start, Direction direction, int radius, int diagonalLength,
                           boolean shiftLeft, int elevationChange) {
        super(Type.SCURVE_45, start, direction);
        this.radius = radius;
        this.diagonalLength = diagonalLength;
        this.shiftLeft = shiftLeft;
        this.elevationChange = elevationChange;
        // Because the shape enters and leaves on the same heading, getEndDirection can return
        // startDirection unchanged.
        this.end = SCurve45Geometry.calculateEndpoint(start, direction, shiftLeft, radius, diagonalLength, elevationChange);
    }

    @Override
    public BlockPos getEndPosition() {
        return end;
    }

    @Override
    public Direction getEndDirection() {
        return startDirection;
    }

    /** Two 45° arcs plus the diagonal run. */
    @Override
    public int getLength() {
        // Each 45° arc is π·r/4, so the two together give π·r/2. Example: radius 12 and diagonal
        // 10 gives 18.85, rounded to 19, plus 10, which is 29.
        return (int) Math.round(Math.PI * radius / 2.0) + diagonalLength;
    }

    public int getElevationChange() {
        return elevationChange;
    }

    @Override
    public PlacementDecision execute(PathExecutionContext ctx) {
        BlockPos from = ctx.currentPos();
        // The cursor advances before the decision is built and without any check on the head's
        // position. Unlike the bridge, tunnel and curve steps, this one never leaves the cursor in
        // place.
        ctx.state().advanceToNextSegment();
        // The rise is recomputed from the head's real height, so the end height stays the one
        // planned at construction.
        return PlacementDecision.scurve45(from, ctx.currentDir(), radius, diagonalLength, shiftLeft,
            elevationFrom(from), ctx.scan());
    }

    @Override
    public String toString() {
        return String.format("SCurve45[%s %s r=%d diag=%d %s -> %s]",
            start, startDirection, radius, diagonalLength, shiftLeft ? "LEFT" : "RIGHT", end);
    }
}
