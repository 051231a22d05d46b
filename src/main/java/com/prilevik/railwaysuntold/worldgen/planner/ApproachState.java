package com.prilevik.railwaysuntold.worldgen.planner;

import javax.annotation.Nullable;

/**
 * Holds one approach path and the index of the next segment to execute. Base of every head
 * state that {@link PathExecutor} runs (custom target, village and terrain planning).
 */
public class ApproachState implements PathExecutionState {
    @Nullable private PlannedPath approachPath;
    private int segmentIndex;

    public void setApproachPath(PlannedPath path) {
        this.approachPath = path;
        this.segmentIndex = 0;
    }

    public void clearApproachPath() {
        this.approachPath = null;
        this.segmentIndex = 0;
    }

    @Override
    public boolean hasRemainingPath() {
        return approachPath != null && approachPath.valid && segmentIndex < approachPath.segments.size();
    }

    @Override
    @Nullable
    public PathSegment getCurrentSegment() {
        return hasRemainingPath() ? approachPath.segments.get(segmentIndex) : null;
    }

    @Override
    public void advanceToNextSegment() {
        if (approachPath != null) {
            segmentIndex++;
        }
    }

    @Override
    public void retrySegment() {
        if (approachPath != null && segmentIndex > 0) {
            segmentIndex--;
        }
    }
}
