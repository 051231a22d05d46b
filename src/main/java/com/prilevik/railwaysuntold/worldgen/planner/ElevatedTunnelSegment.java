/*
 * Describes a straight run of track in one direction that also climbs or drops. Its end position
 * is fixed once, in the constructor, and executing it advances the planner state and returns an
 * elevated-tunnel placement decision.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class ElevatedTunnelSegment extends PathSegment {
    private final BlockPos end;
    private final int elevationChange;

    public ElevatedTunnelSegment(BlockPos start, Direction direction, int length, int elevationChange) {
        super(Type.ELEVATED_TUNNEL, start, direction);
        // Move length blocks along direction, then elevationChange blocks up; for example, start
        // (0,64,0), EAST, length 10, change 5 gives (10,69,0), and a negative change moves down.
        this.end = start.relative(direction, length).above(elevationChange);
        this.elevationChange = elevationChange;
    }

    @Override
    public BlockPos getEndPosition() {
        return end;
    }

    @Override
    public Direction getEndDirection() {
        // The run is straight, so it ends facing the way it started.
        return startDirection;
    }

    @Override
    public int getLength() {
        // The length is worked out from the stored start and end, not kept from the constructor
        // argument.
        return horizontalDistance(start, end);
    }

    /**
     * Gets the total elevation change for this segment (positive = upward).
     *
     * @return The elevation change in blocks (positive = up, negative = down)
     */
    public int getElevationChange() {
        return elevationChange;
    }

    @Override
    public String toString() {
        return String.format("ElevatedTunnel[%s -> %s, elevation=%+d]", start, end, elevationChange);
    }

    @Override
    public PlacementDecision execute(
            PathExecutionContext ctx) {
        // Planner state moves on first, and the decision takes its position and direction from the
        // context rather than from this segment's start.
        ctx.state().advanceToNextSegment();
        return PlacementDecision.elevatedTunnel(
            ctx.currentPos(), getEndPosition(), getLength(), elevationChange, ctx.currentDir(), ctx.scan());
    }
}
