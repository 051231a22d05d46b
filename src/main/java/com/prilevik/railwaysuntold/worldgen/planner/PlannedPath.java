package com.prilevik.railwaysuntold.worldgen.planner;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Result of a planning run: either a valid list of segments with the position and heading
 * they end on, or an invalid path with the reason planning failed.
 */
public final class PlannedPath {
    public final boolean valid;
    @Nullable public final String invalidReason;
    public final List<PathSegment> segments;
    @Nullable public final BlockPos finalPosition;
    @Nullable public final Direction finalDirection;
    /** True for a bypass around a structure (see {@link StructureBypassPlanner}). */
    public final boolean structureEscape;

    private PlannedPath(boolean valid, @Nullable String invalidReason, List<PathSegment> segments,
                        @Nullable BlockPos finalPosition, @Nullable Direction finalDirection, boolean structureEscape) {
        this.valid = valid;
        this.invalidReason = invalidReason;
        this.segments = List.copyOf(segments);
        this.finalPosition = finalPosition;
        this.finalDirection = finalDirection;
        this.structureEscape = structureEscape;
    }

    public static PlannedPath success(List<PathSegment> segments, BlockPos finalPos, Direction finalDir) {
        return new PlannedPath(true, null, segments, finalPos, finalDir, false);
    }

    public static PlannedPath structureEscape(List<PathSegment> segments, BlockPos finalPos, Direction finalDir) {
        return new PlannedPath(true, null, segments, finalPos, finalDir, true);
    }

    public static PlannedPath invalid(String reason) {
        return new PlannedPath(false, reason, List.of(), null, null, false);
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }

    @Override
    public String toString() {
        return valid
            ? "PlannedPath" + segments + " -> " + finalPosition + " " + finalDirection
            : "PlannedPath[invalid: " + invalidReason + "]";
    }
}
