/*
 * Tests horizontal direction helpers and a block-column crossing check. from45Turn must build each
 * diagonal as the heading plus the perpendicular side that DirectionUtil gives for that turn side.
 * nearestCardinal must answer with one of the diagonal's own two cardinals for every preferred
 * heading. trajectoryIntersectsBox must decide from x and z columns alone whether a run from an
 * origin to an end x and z meets a BoundingBox; origins at y 0 still hit a box spanning y 60 to
 * 80.
 */
package com.prilevik.railwaysuntold.util.spatial;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

class DiagonalGeometryTest {

    @Test
    void a45DegreeTurnStepsAlongTheHeadingAndTheChosenSide() {
        for (Direction heading : Direction.Plane.HORIZONTAL.stream().toList()) {
            for (boolean left : new boolean[] {true, false}) {
                Direction side = DirectionUtil.getPerpendicularDirection(heading, left);
                DiagonalDirection diagonal = DiagonalDirection.from45Turn(heading, left);
                // Each axis step is the sum of the heading's and the side's steps. For example,
                // north (0,-1) plus its left side west (-1,0) gives (-1,-1), which is northwest.
                assertEquals(heading.getStepX() + side.getStepX(), diagonal.getStepX(), heading + " left=" + left);
                assertEquals(heading.getStepZ() + side.getStepZ(), diagonal.getStepZ(), heading + " left=" + left);
                assertTrue(diagonal.supportsCardinal(heading) && diagonal.supportsCardinal(side));
                assertFalse(diagonal.supportsCardinal(heading.getOpposite()));
            }
        }
        assertEquals(DiagonalDirection.NORTHWEST, DiagonalDirection.from45Turn(Direction.NORTH, true));
        assertEquals(DiagonalDirection.SOUTHEAST, DiagonalDirection.from45Turn(Direction.EAST, false));
        // Only horizontal headings are accepted; a vertical one throws.
        assertThrows(IllegalArgumentException.class, () -> DiagonalDirection.from45Turn(Direction.UP, true));
    }

    @Test
    void theNearestCardinalOfADiagonalIsOneOfItsOwn() {
        // A preferred cardinal that belongs to the diagonal is returned as is. A preferred
        // cardinal opposite one of the diagonal's cardinals gives the other one: for NORTHEAST,
        // SOUTH gives EAST and WEST gives NORTH.
        assertEquals(Direction.NORTH, DiagonalDirection.NORTHEAST.nearestCardinal(Direction.NORTH));
        assertEquals(Direction.EAST, DiagonalDirection.NORTHEAST.nearestCardinal(Direction.SOUTH));
        assertEquals(Direction.NORTH, DiagonalDirection.NORTHEAST.nearestCardinal(Direction.WEST));
        for (DiagonalDirection diagonal : DiagonalDirection.values()) {
            for (Direction preferred : Direction.Plane.HORIZONTAL.stream().toList()) {
                assertTrue(diagonal.supportsCardinal(diagonal.nearestCardinal(preferred)));
            }
        }
    }

    @Test
    void aTrajectoryCrossesABoxOnlyWhenItsRunTouchesTheBoxColumns() {
        // The box's columns span x and z from 10 to 19 inclusive, and the origin row z 15 lies
        // inside that range.
        BoundingBox box = new BoundingBox(10, 60, 10, 19, 80, 19);
        BlockPos origin = new BlockPos(0, 64, 15);

        assertTrue(TrajectoryIntersection.trajectoryIntersectsBox(origin, 40, 15, box), "straight through");
        assertTrue(TrajectoryIntersection.trajectoryIntersectsBox(origin, 12, 15, box), "ends inside");
        // Ending at x 9 stops one column before the box's first column at 10.
        assertFalse(TrajectoryIntersection.trajectoryIntersectsBox(origin, 9, 15, box), "stops one short");
        // Row z 20 is one past the box's last row at 19.
        assertFalse(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(0, 64, 20), 40, 20, box),
                "beside the box's last row");
        // Column x 19 is the box's last and is inclusive, while x 20 in the next case is outside.
        assertTrue(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(19, 0, 0), 19, 40, box),
                "along the box's last column");
        assertFalse(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(20, 0, 0), 20, 40, box),
                "along the first column outside");
        // 45° runs: one passes the corner block, one runs just past it.
        assertTrue(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(0, 64, 0), 30, 30, box));
        // Every block on this run from (0,40) to (40,0) has x + z = 40. The box's far corner
        // (18,18) sums to only 36, so the run never reaches it.
        assertFalse(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(0, 64, 40), 40, 0, new BoundingBox(0, 0, 0, 18, 0, 18)),
                "a diagonal that clears the corner");
        // A zero-length run is judged by its single column: (12,12) is inside the box and (5,5) is
        // not.
        assertTrue(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(12, 0, 12), 12, 12, box), "zero length inside");
        assertFalse(TrajectoryIntersection.trajectoryIntersectsBox(new BlockPos(5, 0, 5), 5, 5, box), "zero length outside");
    }
}
