/*
 * Counts, per head id, consecutive execution failures, cycles without movement and consecutive
 * forced straight segments, and tells the caller when a limit is hit so it can force a straight
 * segment. Counters live in concurrent maps where a missing entry means zero. recordSuccess clears
 * the failure and forced-straight counts, while recordProgress clears the no-progress count. The
 * failure and no-progress handlers remove their own counter when they return true, so a stuck head
 * is forced again only after another full run of misses.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

public class ProgressTracker {

    private static final int MAX_NO_PROGRESS_CYCLES = 5;

    private static final int MAX_CONSECUTIVE_FAILURES = 3;

    private static final int MAX_CONSECUTIVE_FORCED_STRAIGHTS = 3;

    private static final int FORCED_PROGRESS_LENGTH = 8;

    /**
     * Counters are removed rather than stored as zero, so an absent key reads as a fresh head.
     */
    private final Map<UUID, Integer> noProgressCounts = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> consecutiveFailureCounts = new ConcurrentHashMap<>();

    private final Map<UUID, Integer> consecutiveForcedStraightCounts = new ConcurrentHashMap<>();

    public void recordSuccess(UUID headId) {
        consecutiveFailureCounts.remove(headId);
        consecutiveForcedStraightCounts.remove(headId);
    }

    public void recordProgress(UUID headId) {
        noProgressCounts.remove(headId);
    }

    public boolean handleExecutionFailure(TrackExpansionHead head, class_2338 currentPos, class_2350 expandDir) {
        UUID headId = head.getHeadId();
        // merge starts an unseen head at 1, so the third failure in a row without recordSuccess in
        // between returns true.
        int failures = consecutiveFailureCounts.merge(headId, 1, Integer::sum);

        if (failures >= MAX_CONSECUTIVE_FAILURES) {
            TrackLogger.warn("[FORCED-STRAIGHT] Head {} at {} dir={}: {} consecutive failures, forcing straight segment to recover",
                    head.getHeadNumber(), currentPos, expandDir, failures);
           consecutiveFailureCounts.remove(headId);
            return true;
        }
        return false;
    }

    public boolean handleNoProgress(TrackExpansionHead head, boolean isDeferred) {
        UUID headId = head.getHeadId();

        // A deferred cycle is not counted as stuck and wipes the count, so the five misses must
        // come back to back with no deferral between them.
        if (isDeferred) {
            noProgressCounts.remove(headId);
            return false;
        }

        int count = noProgressCounts.merge(headId, 1, Integer::sum);
        if (count >= MAX_NO_PROGRESS_CYCLES) {
            TrackLogger.warn("[FORCED-STRAIGHT] Head {} at {}: {} no-progress cycles, forcing minimal progress",
                    head.getHeadNumber(), head.getPosition(), count);
           noProgressCounts.remove(headId);
            return true;
        }
        return false;
    }

    /**
     * A head that moved, or that finished without moving, counts as progress; true is returned
     * only when handleNoProgress reaches its limit of 5.
     */
    public boolean checkProgressAndHandle(TrackExpansionHead head, class_2338 beforePos, boolean isDeferred) {
        class_2338 afterPos = head.getPosition();
        if (beforePos.equals(afterPos) && !head.isComplete()) {
            return handleNoProgress(head, isDeferred);
        }
        recordProgress(head.getHeadId());
        return false;
    }

    public int getForcedProgressLength() {
        return FORCED_PROGRESS_LENGTH;
    }

    /**
     * Unlike the two handlers this does not reset itself: the third and every later call return
     * true until recordSuccess, resetForcedStraightCount or a non-positive setForcedStraightCount
     * clears it.
     */
    public boolean recordForcedStraight(UUID headId) {
        int count = consecutiveForcedStraightCounts.merge(headId, 1, Integer::sum);
        return count >= MAX_CONSECUTIVE_FORCED_STRAIGHTS;
    }

    public int getForcedStraightCount(UUID headId) {
        return consecutiveForcedStraightCounts.getOrDefault(headId, 0);
    }

    /**
     * Zero or a negative count removes the entry, keeping the rule that an absent key means zero.
     */
    public void setForcedStraightCount(UUID headId, int count) {
        if (count <= 0) {
            consecutiveForcedStraightCounts.remove(headId);
        } else {
            consecutiveForcedStraightCounts.put(headId, count);
        }
    }

    public void resetForcedStraightCount(UUID headId) {
        consecutiveForcedStraightCounts.remove(headId);
    }
}
