package com.prilevik.railwaysuntold.worldgen.planner;

import javax.annotation.Nullable;

/**
 * A head's active {@link PlannedPath} with a cursor on the next segment to execute.
 */
public interface PathExecutionState {

    /** The segment to execute next, or null when no path is active or it is used up. */
    @Nullable
    PathSegment getCurrentSegment();

    boolean hasRemainingPath();

    /** Moves the cursor past the current segment (called by the segment once it executed). */
    void advanceToNextSegment();

    /** Moves the cursor back onto the segment executed last, whose shape is to be laid again. */
    void retrySegment();
}
