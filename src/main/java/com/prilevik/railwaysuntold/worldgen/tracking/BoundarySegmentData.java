package com.prilevik.railwaysuntold.worldgen.tracking;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Data types of the placed-track index kept by {@link ConnectedBoundaryTracker}: one
 * {@link ConnectedSegment} per placed straight or bezier, with its owner head, its predecessor in
 * that head's chain, its sampled curve and bounds.
 */
public final class BoundarySegmentData {

    private BoundarySegmentData() {
    }

    /** Shape of a placed connection. */
    public enum ConnectionType {
        STRAIGHT, BEZIER
    }

    /**
     * One placed (or, while pending, claimed) track segment. Identity is the segment id.
     */
    public static final class ConnectedSegment {
        public final UUID segmentId;
        @Nullable public final UUID predecessorId;
        @Nullable public final UUID headId;
        public final BlockPos start;
        public final BlockPos end;
        public final ConnectionType type;
        /** Sampled track positions from start to end (at least start and end). */
        public final List<BlockPos> curvePositions;
        public final BoundingBox aabb;

        public ConnectedSegment(UUID segmentId, @Nullable UUID predecessorId, @Nullable UUID headId,
                                BlockPos start, BlockPos end, ConnectionType type,
                                @Nullable List<BlockPos> curvePositions) {
            this.segmentId = segmentId;
            this.predecessorId = predecessorId;
            this.headId = headId;
            this.start = start.immutable();
            this.end = end.immutable();
            this.type = type;
            this.curvePositions = curvePositions == null || curvePositions.size() < 2
                ? List.of(this.start, this.end)
                : List.copyOf(curvePositions);
            this.aabb = boundsOf(this.curvePositions, this.start, this.end);
        }

        private static BoundingBox boundsOf(List<BlockPos> points, BlockPos start, BlockPos end) {
            int minX = Math.min(start.getX(), end.getX()), maxX = Math.max(start.getX(), end.getX());
            int minY = Math.min(start.getY(), end.getY()), maxY = Math.max(start.getY(), end.getY());
            int minZ = Math.min(start.getZ(), end.getZ()), maxZ = Math.max(start.getZ(), end.getZ());
            for (BlockPos p : points) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
                minZ = Math.min(minZ, p.getZ());
                maxZ = Math.max(maxZ, p.getZ());
            }
            return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ConnectedSegment other && segmentId.equals(other.segmentId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(segmentId);
        }

        @Override
        public String toString() {
            return "Segment[" + type + " " + start.toShortString() + " -> " + end.toShortString()
                + " head=" + headId + "]";
        }
    }
}
