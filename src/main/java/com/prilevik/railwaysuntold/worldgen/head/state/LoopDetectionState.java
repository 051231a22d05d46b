package com.prilevik.railwaysuntold.worldgen.head.state;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_2338;

public class LoopDetectionState {

    private static final int HISTORY_SIZE = 10;
    private static final int LOOP_DETECTION_RADIUS = 8;
    private static final int MIN_DISTANCE_BETWEEN_RECORDS = 4;

    private final Deque<class_2338> recentPositions = new ArrayDeque<>(HISTORY_SIZE);

    public void recordPosition(class_2338 pos) {
        if (pos == null) return;

        if (!recentPositions.isEmpty()) {
            class_2338 lastRecorded = recentPositions.peekLast();
            if (lastRecorded != null && lastRecorded.method_19455(pos) < MIN_DISTANCE_BETWEEN_RECORDS) {
                return;
            }
        }

        if (recentPositions.size() >= HISTORY_SIZE) {
            recentPositions.pollFirst();
        }
        recentPositions.addLast(pos);
    }

    public boolean wouldCreateLoop(class_2338 targetPos) {
        if (targetPos == null || recentPositions.isEmpty()) return false;

        int radiusSqr = LOOP_DETECTION_RADIUS * LOOP_DETECTION_RADIUS;
        for (class_2338 visited : recentPositions) {
            int dx = targetPos.method_10263() - visited.method_10263();
            int dz = targetPos.method_10260() - visited.method_10260();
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
