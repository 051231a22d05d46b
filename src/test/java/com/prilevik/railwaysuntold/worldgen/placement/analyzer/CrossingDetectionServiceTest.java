package com.prilevik.railwaysuntold.worldgen.placement.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** Crossings that collision resolution must see, and track it must not mistake for one. */
class CrossingDetectionServiceTest {

    /**
     * The existing run follows z = 10 from x = 0 to 40. It has one sample per block, so a straight
     * along x = 20 meets it exactly at sample (20, 64, 10).
     */
    @Test
    void findsCrossingsButNotJoinsOrPassesWithClearance() {
        List<BlockPos> sampled = new ArrayList<>();
        for (int x = 0; x <= 40; x++) sampled.add(new BlockPos(x, 64, 10));
        BoundarySegmentData.ConnectedSegment existing = new BoundarySegmentData.ConnectedSegment(UUID.randomUUID(),
                null, UUID.randomUUID(), sampled.get(0), sampled.get(40), BoundarySegmentData.ConnectionType.STRAIGHT, sampled);

        // A straight heading south across it meets it at a sample point of its curve.
        CrossingDetectionService.CrossingInfo crossing = CrossingDetectionService.checkSegmentIntersection(
                new BlockPos(20, 64, 0), new BlockPos(20, 64, 30), Direction.SOUTH, existing);
        assertNotNull(crossing);
        // The reported point is the shared sample point itself, not a position worked out between
        // samples.
        assertEquals(new BlockPos(20, 64, 10), crossing.crossingPoint());
        assertTrue(crossing.isPerpendicular());
        // Only the axis is compared, so either EAST or WEST passes for the east-west run.
        assertEquals(Direction.EAST.getAxis(), crossing.existingDirection().getAxis());

        // Passing well above it is an over-pass, not a crossing.
        assertNull(CrossingDetectionService.checkSegmentIntersection(
                new BlockPos(20, 72, 0), new BlockPos(20, 72, 30), Direction.SOUTH, existing));
        // Continuing from its end is a join.
        assertNull(CrossingDetectionService.checkSegmentIntersection(
                new BlockPos(40, 64, 10), new BlockPos(60, 64, 10), Direction.EAST, existing));
        // Running back along it overlaps it.
        CrossingDetectionService.CrossingInfo overlap = CrossingDetectionService.checkSegmentIntersection(
                new BlockPos(40, 64, 10), new BlockPos(25, 64, 10), Direction.WEST, existing);
        assertNotNull(overlap);
        // An overlap is still reported. It differs from a true crossing only in the perpendicular
        // flag.
        assertFalse(overlap.isPerpendicular());
    }
}
