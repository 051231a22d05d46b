/*
 * Pins down the block positions of a 45-degree S-curve made of an entry arc, a diagonal run and an
 * exit arc. The first test fixes exact offsets for radius 20 across headings and turn sides. The
 * second checks every horizontal heading, both sides and several radii, requiring that the exit
 * arc spans the same offset as the entry arc once the diagonal run is stepped off.
 */
package com.prilevik.railwaysuntold.util.placement;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class SCurve45GeometryTest {

    private static final BlockPos START = new BlockPos(100, 70, -40);

    @Test
    void radius20WithA10BlockDiagonalShifts22SidewaysOver38Forward() {
        // One 45° arc of r=20: round(20·sin45)=14 forward, round(20·(1-cos45))=6 sideways.
        assertEquals(START.offset(6, 3, -14),
                SCurve45Geometry.calculateFirstCurveEnd(START, Direction.NORTH, false, 20, 3));
        // 22 sideways = 6 + 10 + 6 and 38 forward = 14 + 10 + 14: the entry arc, ten diagonal
        // steps of one block on each axis, then an exit arc with the entry arc's offset. The last
        // argument appears as the whole y offset at both the first arc's end and the endpoint.
        assertEquals(START.offset(22, 3, -38),
                SCurve45Geometry.calculateEndpoint(START, Direction.NORTH, false, 20, 10, 3));
        // Turning left flips only the sideways sign (x -22); forward stays -38.
        assertEquals(START.offset(-22, 0, -38),
                SCurve45Geometry.calculateEndpoint(START, Direction.NORTH, true, 20, 10, 0));
        // Heading east, forward is +x and the right-hand side is +z, so the same 38 and 22 land as
        // (38, -2, 22).
        assertEquals(START.offset(38, -2, 22),
                SCurve45Geometry.calculateEndpoint(START, Direction.EAST, false, 20, 10, -2));
        assertEquals(START, SCurve45Geometry.calculateEndpoint(START, Direction.SOUTH, true, 0, 0, 0),
                "a degenerate curve goes nowhere");
    }

    @Test
    void theExitArcMirrorsTheEntryArcAfterTheDiagonalRun() {
        for (Direction heading : Direction.Plane.HORIZONTAL.stream().toList()) {
            for (boolean left : new boolean[] {true, false}) {
                for (int radius : new int[] {7, 16, 32, 45}) {
                    // The diagonal length scales with the radius by integer division: 7 gives 2
                    // and 45 gives 15.
                    int diagonal = radius / 3;
                    BlockPos first = SCurve45Geometry.calculateFirstCurveEnd(START, heading, left, radius, 0);
                    BlockPos end = SCurve45Geometry.calculateEndpoint(START, heading, left, radius, diagonal, 0);
                    DiagonalDirection run = DiagonalDirection.from45Turn(heading, left);
                    // exitStart is the end of the diagonal run, found by taking the diagonal's
                    // unit step diagonal times from the first arc's end. The exit arc must then
                    // cover the same offset from there as the entry arc did from START.
                    BlockPos exitStart = first.offset(run.getStepX() * diagonal, 0, run.getStepZ() * diagonal);
                    assertEquals(first.subtract(START), end.subtract(exitStart),
                            heading + " left=" + left + " r=" + radius);
                }
            }
        }
    }
}
