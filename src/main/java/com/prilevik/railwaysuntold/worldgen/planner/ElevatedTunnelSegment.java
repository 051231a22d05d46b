package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

public class ElevatedTunnelSegment extends PathSegment {
    private final class_2338 end;
    private final int elevationChange;

    public ElevatedTunnelSegment(class_2338 start, class_2350 direction, int length, int elevationChange) {
        super(Type.ELEVATED_TUNNEL, start, direction);
        this.end = start.method_10079(direction, length).method_10086(elevationChange);
        this.elevationChange = elevationChange;
    }

    @Override
    public class_2338 getEndPosition() {
        return end;
    }

    @Override
    public class_2350 getEndDirection() {
        return startDirection;
    }

    @Override
    public int getLength() {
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
        ctx.state().advanceToNextSegment();
        return PlacementDecision.elevatedTunnel(
            ctx.currentPos(), getEndPosition(), getLength(), elevationChange, ctx.currentDir(), ctx.scan());
    }
}
