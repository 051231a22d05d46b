/*
 * Checks slope limits, where the effective run never goes below zero and a fall is measured like a
 * rise of the same size. It also checks that getMinimumDistance returns the tightest valid run for
 * every rise from -20 to 20.
 */
package com.prilevik.railwaysuntold.util.track;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** With the default max slope ratio 0.5; the flat block at each end of a slope takes no rise. */
class SlopeValidatorTest {

    @Test
    void theRiseIsLimitedByTheRunWithoutItsFlatEnds() {
        // The effective distance 10 - 2 = 8 allows a rise of 8 × 0.5 = 4, so a rise of 5 fails.
        assertEquals(8, SlopeValidator.getEffectiveDistance(10));
        assertEquals(0, SlopeValidator.getEffectiveDistance(1));
        assertTrue(SlopeValidator.isValidSlope(10, 4));
        assertTrue(SlopeValidator.isValidSlope(10, -4), "falling counts like rising");
        assertFalse(SlopeValidator.isValidSlope(10, 5));
        assertFalse(SlopeValidator.isValidSlope(2, 1), "no effective run");
        assertTrue(SlopeValidator.isValidSlope(0, 0), "flat track is always fine");
        // A run of 2 leaves no effective distance, which gives an infinite ratio. A run of 10 with
        // a fall of 5 gives 5 / 8 = 0.625.
        assertEquals(Double.POSITIVE_INFINITY, SlopeValidator.getEffectiveSlopeRatio(2, 1));
        assertEquals(0.625, SlopeValidator.getEffectiveSlopeRatio(10, -5));
    }

    @Test
    void theMinimumDistanceIsTheShortestValidRun() {
        assertEquals(0, SlopeValidator.getMinimumDistance(0));
        // A rise of 3 needs 3 / 0.5 = 6 effective blocks plus the two flat ends, which makes 8.
        assertEquals(8, SlopeValidator.getMinimumDistance(3));
        for (int rise = -20; rise <= 20; rise++) {
            if (rise == 0) continue;
            int min = SlopeValidator.getMinimumDistance(rise);
            // The run must be valid at the minimum and invalid one block shorter, so the minimum
            // is exact for both signs.
            assertTrue(SlopeValidator.isValidSlope(min, rise), "rise " + rise);
            assertFalse(SlopeValidator.isValidSlope(min - 1, rise), "rise " + rise);
        }
    }
}
