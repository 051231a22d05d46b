package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * One immutable geometric step of a {@link PlannedPath}.
 * <p>
 * A segment knows where it starts and ends, its horizontal length and how to turn itself
 * into a {@link PlacementDecision} from the head's current position. Executing a segment
 * advances the owning {@link PathExecutionState} to the next segment.
 */
public abstract class PathSegment {

    /** Kind of segment; the elevation pass treats BRIDGE/TUNNEL/ELEVATED_TUNNEL as fixed-height. */
    public enum Type {
        BEZIER,
        BRIDGE,
        CURVE,
        TUNNEL,
        ELEVATED_TUNNEL,
        SCURVE_45
    }

    public final Type type;
    protected BlockPos start;
    protected Direction startDirection;

    protected PathSegment(Type type, BlockPos start, Direction startDirection) {
        this.type = type;
        this.start = start;
        this.startDirection = startDirection;
    }

    public BlockPos getStart() {
        return start;
    }

    public Direction getStartDirection() {
        return startDirection;
    }

    public abstract BlockPos getEndPosition();

    public abstract Direction getEndDirection();

    /** Horizontal length in blocks; constructors that take a length accept this value back. */
    public abstract int getLength();

    /**
     * Turns this segment into a placement decision from {@code ctx.currentPos()} and advances
     * the state's cursor. Returns null when the segment cannot be placed from there.
     */
    public abstract PlacementDecision execute(PathExecutionContext ctx);

    /** Horizontal Manhattan distance between two positions. */
    protected static int horizontalDistance(BlockPos a, BlockPos b) {
        return Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ());
    }

    /** Elevation from the head's position to this segment's end. */
    protected int elevationFrom(BlockPos from) {
        return getEndPosition().getY() - from.getY();
    }
}
