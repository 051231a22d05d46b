package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A Bezier track piece between two positions with given start and end tangents.
 * With equal directions it is a straight run (possibly sloped or laterally shifted),
 * otherwise a free-form turn.
 */
public class BezierSegment extends PathSegment {
    public final BlockPos end;
    public final Direction endDirection;

    public BezierSegment(BlockPos start, Direction startDirection, BlockPos end, Direction endDirection) {
        super(Type.BEZIER, start, startDirection);
        this.end = end;
        this.endDirection = endDirection;
    }

    @Override
    public BlockPos getEndPosition() {
        return end;
    }

    @Override
    public Direction getEndDirection() {
        return endDirection;
    }

    @Override
    public int getLength() {
        return horizontalDistance(start, end);
    }

    @Override
    public PlacementDecision execute(PathExecutionContext ctx) {
        BlockPos from = ctx.currentPos();
        // Measured from the head's current position, not the segment start, so it can be shorter
        // than getLength.
        int distance = horizontalDistance(from, end);
        // Already at the end: no decision is returned and the segment is not marked done.
        if (distance <= 0) {
            return null;
        }
        // The whole remaining curve goes out as one decision, so the segment is used up in this
        // single step.
        ctx.state().advanceToNextSegment();
        return PlacementDecision.bezier(from, end, distance, elevationFrom(from), ctx.currentDir(), endDirection, ctx.scan());
    }

    @Override
    public String toString() {
        return String.format("Bezier[%s %s -> %s %s]", start, startDirection, end, endDirection);
    }
}
