package com.prilevik.railwaysuntold.worldgen.placement.placer;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * One bezier (curve or sloped connection) for a track backend to place: end points, the
 * headings at both ends, the elevation change, and who owns the placed segment.
 * Built with {@link #builder}.
 */
public final class BezierPlacementRequest {

    public final BlockPos start;
    public final BlockPos end;
    public final Direction startDirection;
    public final Direction endDirection;
    /** Signed height difference end - start (+ up). */
    public final int elevationChange;
    /** Generation settings for the placement; the default configuration when none was given. */
    public final RailwaysUntoldConfig config;
    /** Head that owns the placed segment, null for ownerless track. */
    @Nullable
    public final UUID headId;
    /**
     * The segment belongs to auxiliary track (the companion of a double-track line): it is
     * registered as the head's auxiliary segment, not as the head's own tail.
     */
    public final boolean auxiliaryOwnership;

    private BezierPlacementRequest(Builder builder) {
        this.start = builder.start;
        this.end = builder.end;
        this.startDirection = builder.startDirection;
        this.endDirection = builder.endDirection;
        this.elevationChange = builder.elevationChange;
        this.config = builder.config != null ? builder.config : RailwaysUntoldConfig.getDefault();
        this.headId = builder.headId;
        this.auxiliaryOwnership = builder.auxiliaryOwnership;
    }

    /** Starts a request; the elevation change defaults to {@code end.y - start.y}. */
    public static Builder builder(BlockPos start, BlockPos end, Direction startDirection, Direction endDirection) {
        return new Builder(start, end, startDirection, endDirection);
    }

    @Override
    public String toString() {
        return "BezierPlacementRequest[" + start.toShortString() + " " + startDirection + " -> "
                + end.toShortString() + " " + endDirection + " dy=" + elevationChange
                + (auxiliaryOwnership ? " aux" : "") + "]";
    }

    /** Builder for {@link BezierPlacementRequest}. */
    public static final class Builder {
        private final BlockPos start;
        private final BlockPos end;
        private final Direction startDirection;
        private final Direction endDirection;
        private int elevationChange;
        private RailwaysUntoldConfig config;
        private UUID headId;
        private boolean auxiliaryOwnership;

        private Builder(BlockPos start, BlockPos end, Direction startDirection, Direction endDirection) {
            this.start = start.immutable();
            this.end = end.immutable();
            this.startDirection = startDirection;
            this.endDirection = endDirection;
            this.elevationChange = end.getY() - start.getY();
        }

        public Builder elevationChange(int elevationChange) {
            this.elevationChange = elevationChange;
            return this;
        }

        public Builder config(@Nullable RailwaysUntoldConfig config) {
            this.config = config;
            return this;
        }

        public Builder headId(@Nullable UUID headId) {
            this.headId = headId;
            return this;
        }

        public Builder auxiliaryOwnership() {
            this.auxiliaryOwnership = true;
            return this;
        }

        public BezierPlacementRequest build() {
            return new BezierPlacementRequest(this);
        }
    }
}
