package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StraightRunPitchTest {

    @Test
    void nodesFallOnBothEndsAndOnEverySixteenthEdgeEitherWay() {
        // Eastward from x=10 over 30 blocks: edges at 10+j, pitch coordinates 16 and 32.
        assertArrayEquals(new int[] {0, 6, 22, 31}, StraightRunPitch.nodeEdgeIndices(10, 1, 30));
        // Westward from x=-1: edge coordinate is -1 - j + 1 = -j, so -16 at j=16.
        assertArrayEquals(new int[] {0, 16, 21}, StraightRunPitch.nodeEdgeIndices(-1, -1, 20));
        // A run of length 0 is one block, so its nodes fall on its two faces, edges 0 and 1.
        assertArrayEquals(new int[] {0, 1}, StraightRunPitch.nodeEdgeIndices(3, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> StraightRunPitch.nodeEdgeIndices(0, 1, -1));
    }

    @Test
    void nativeNodePositionReadsTheAxisTheTrackRunsAlong() {
        // Track along X has a centred Z (.5): its pitch is read from X.
        assertTrue(StraightRunPitch.isNativeNodePosition(32.0, 7.5));
        // 33 is not a multiple of 16.
        assertFalse(StraightRunPitch.isNativeNodePosition(33.0, 7.5));
        // Track along Z has a centred X: its pitch is read from Z.
        assertTrue(StraightRunPitch.isNativeNodePosition(7.5, -48.0));
        assertFalse(StraightRunPitch.isNativeNodePosition(7.5, -47.0));
    }
}
