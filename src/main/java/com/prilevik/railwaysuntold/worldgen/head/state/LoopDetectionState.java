/*
 * Keeps a sliding window of at most 10 recent positions, each at least 4 blocks Manhattan from the
 * one before, and reports whether a proposed target lies within 8 blocks horizontally of any of
 * them.
 */
package com.prilevik.railwaysuntold.worldgen.head.state;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;

public class LoopDetectionState {

    private static final int HISTORY_SIZE = 10;
    private static final int LOOP_DETECTION_RADIUS = 8;
    private static final int MIN_DISTANCE_BETWEEN_RECORDS = 4;

    private final Deque<BlockPos> recentPositions = new ArrayDeque<>(HISTORY_SIZE);

    public void recordPosition(BlockPos pos) {
        if (pos == null) return;

        if (!recentPositions.isEmpty()) {
            BlockPos lastRecorded = recentPositions.peekLast();
            // Positions too close to the newest record are dropped so small steps don't fill the
            // window; after (0,64,0), a move to (2,64,1) is 3 away and is ignored.
            if (lastRecorded != null && lastRecorded.distManhattan(pos) < MIN_DISTANCE_BETWEEN_RECORDS) {
                return;
            }
        }

        // Evicts the oldest entry first, so the window always holds the 10 newest accepted
        // positions.
        if (recentPositions.size() >= HISTORY_SIZE) {
            recentPositions.pollFirst();
        }
        recentPositions.addLast(pos);
    }

    public boolean wouldCreateLoop(BlockPos targetPos) {
        if (targetPos == null || recentPositions.isEmpty()) return false;

        // Compares squared horizontal distance against 64 and ignores Y; a target 6 east and 5
        // south of a visited point gives 36+25=61 and counts as a loop.
        int radiusSqr = LOOP_DETECTION_RADIUS * LOOP_DETECTION_RADIUS;
        for (BlockPos visited : recentPositions) {
            int dx = targetPos.getX() - visited.getX();
            int dz = targetPos.getZ() - visited.getZ();
            int horizDistSqr = dx * dx + dz * dz;
            if (horizDistSqr <= radiusSqr) {
                return true;
            }
        }

        return false;
    }

    public void clear() {
        recentPositions.clear();
    }
}
