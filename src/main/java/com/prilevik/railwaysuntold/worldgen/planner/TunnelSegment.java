/*
 * Describes a flat, straight tunnel step of a planned path. The end is the start moved length
 * blocks along the heading, at the same height. execute digs from the head's current position for
 * the horizontal distance left to that end.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A flat straight tunnel {@code length} blocks ahead.
 */
public class TunnelSegment extends PathSegment {
    private final int length;
    private final BlockPos end;

    public TunnelSegment(BlockPos start, Direction direction, int length) {
        super(Type.TUNNEL, start, direction);
        this.length = length;
        // No vertical offset is applied, so the end keeps the start's Y.
        this.end = start.relative(direction, length);
    }

    @Override
    public BlockPos getEndPosition() {
        return end;
    }

    @Override
    public Direction getEndDirection() {
        return startDirection;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public PlacementDecision execute(PathExecutionContext ctx) {
        BlockPos from = ctx.currentPos();
        // A tunnel stays flat: run it at the head's height up to the segment's end.
        int distance = horizontalDistance(from, end);
        // Example: a tunnel from (0,40,0) heading NORTH with length 30 ends at (0,40,-30). A head
        // at (0,40,-12) gets 18, and a head standing on the end gets 0, which returns null without
        // advancing.
        if (distance <= 0) {
            return null;
        }
        ctx.state().advanceToNextSegment();
        return PlacementDecision.tunnel(from, ctx.currentDir(), distance, ctx.scan());
    }

    @Override
    public String toString() {
        return String.format("Tunnel[%s -> %s, length=%d]", start, end, length);
    }
}
