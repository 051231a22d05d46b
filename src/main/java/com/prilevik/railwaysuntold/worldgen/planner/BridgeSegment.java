/*
 * Describes a straight bridge step of a planned path. The constructor fixes the end block once,
 * from the start, heading, length and rise. execute later lays the bridge from wherever the head
 * actually stands, up to that fixed end.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A straight bridge {@code length} blocks ahead, rising (or falling) {@code elevationChange}.
 */
public class BridgeSegment extends PathSegment {
    private final int length;
    private final int elevationChange;
    private final BlockPos end;

    public BridgeSegment(BlockPos start, Direction direction, int length, int elevationChange) {
        super(Type.BRIDGE, start, direction);
        this.length = length;
        this.elevationChange = elevationChange;
        // Example: start (0,64,0) heading EAST, length 20, elevation 4 gives end (20,68,0).
        this.end = start.relative(direction, length).above(elevationChange);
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

    public int getElevationChange() {
        return elevationChange;
    }

    @Override
    public PlacementDecision execute(PathExecutionContext ctx) {
        // The run is measured from the head's current position, not from the planned start.
        // Continuing the example, a head at (5,64,0) gets distance 15 and elevation 4.
        BlockPos from = ctx.currentPos();
        int distance = horizontalDistance(from, end);
        // A head already at the end gives distance 0; the cursor then stays put and the executor
        // logs the null result.
        if (distance <= 0) {
            return null;
        }
        ctx.state().advanceToNextSegment();
        return PlacementDecision.bridge(from, end, distance, elevationFrom(from), ctx.currentDir(), ctx.scan());
    }

    @Override
    public String toString() {
        return String.format("Bridge[%s -> %s, length=%d, elevation=%+d]", start, end, length, elevationChange);
    }
}
