/*
 * Checks AvoidanceConstraintService.apply for a head facing east. It returns the very same
 * decision object when the path is clear. It replaces a straight aimed into a safety zone with a
 * curve whose arc stays outside the zone's x/z box. It hands back station decisions untouched.
 * detectsObstacle sees the zone from a diagonal heading. A second test calls apply repeatedly with
 * a deferred decision at the same position: at GIVE_UP_THRESHOLD calls the head drops its target
 * village, and once it has no village the result turns INVALID. Each test builds its own seed-0
 * server with no folder.
 */
package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.HeadContext;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * The avoidance service turns a head away from a safety zone ahead and leaves clear paths alone.
 */
class AvoidanceConstraintServiceTest {

    @Test
    void straightIntoSafetyZoneBecomesCurveAroundIt() {
        // With a null folder nothing is saved, so the zone added later exists only in this level's
        // data.
        ServerLevel level = new MinecraftServer(0L, null).overworld();
        // Chunks -8..8 on both axes cover blocks -128..143, which includes the start, the straight
        // and the zone.
        for (int cx = -8; cx <= 8; cx++) {
            for (int cz = -8; cz <= 8; cz++) {
                level.getChunk(cx, cz);
            }
        }
        BlockPos start = new BlockPos(0, 70, 0);
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, start, Direction.EAST);
        // Running 32 blocks east from x 0 reaches x 32, which passes into the zone that begins at
        // x 24.
        PlacementDecision straight = PlacementDecision.straight(start, 32);

        // assertSame requires the identical object, not just an equal decision. This is checked
        // before any zone exists.
        assertSame(straight, AvoidanceConstraintService.apply(head, straight, start, Direction.EAST, null, level),
                "a clear path is kept");

        // The zone spans x 24..48, y 60..90 and z -8..8, so it straddles the track line at z 0 and
        // y 70.
        BlockPos zoneMin = new BlockPos(24, 60, -8);
        BlockPos zoneMax = new BlockPos(48, 90, 8);
        SafetyZoneSavedData.get(level).addZone("depot", zoneMin, zoneMax);

        PlacementDecision avoided = AvoidanceConstraintService.apply(head, straight, start, Direction.EAST, null, level);
        assertEquals(PlacementDecision.Type.CURVE, avoided.getType());
        // Each arc position's x and z are checked against the zone box; y is not checked.
        for (BlockPos p : CurveParameterDecider.arcPositions(avoided.getCurveParams())) {
            assertFalse(p.getX() >= zoneMin.getX() && p.getX() <= zoneMax.getX()
                    && p.getZ() >= zoneMin.getZ() && p.getZ() <= zoneMax.getZ(), "curve enters the zone at " + p);
        }

        // A station decision is still returned unchanged even though the zone now lies ahead.
        PlacementDecision station = PlacementDecision.station(start, Direction.EAST);
        assertSame(station, AvoidanceConstraintService.apply(head, station, start, Direction.EAST, null, level),
                "stations are never redirected");

        // Heading southeast from (10, 70, -20), x and z grow together. At x 24, z is -6, which is
        // already inside the zone's z range.
        BlockPos diagonalStart = new BlockPos(10, 70, -20);
        assertEquals(true, AvoidanceConstraintService.detectsObstacle(head, diagonalStart, DiagonalDirection.SOUTHEAST,
                Direction.EAST, level), "a diagonal heading into the zone sees it");
    }

    /** Held on the way to its village, a head gives up the village; held with none, it gives up its track. */
    @Test
    void headHeldAtTheSamePlaceGivesUp() {
        ServerLevel level = new MinecraftServer(0L, null).overworld();
        BlockPos start = new BlockPos(0, 70, 0);
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, start, Direction.EAST);
        // The village sits 120 blocks east of the start.
        VillageInfo village = new VillageInfo(start.relative(Direction.EAST, 120), "plains", 34, "minecraft:villages");
        head.getVillageState().assignVillage(village, start, null, null, null);
        PlacementDecision held = PlacementDecision.defer();
        // Makes GIVE_UP_THRESHOLD - 1 calls from the same position, all of which return held
        // unchanged. The next call, on the line after the loop, reaches the threshold.
        for (int i = 1; i < HeadContext.GIVE_UP_THRESHOLD; i++) {
            assertSame(held, AvoidanceConstraintService.apply(head, held, start, Direction.EAST, null, level));
        }
        assertSame(held, AvoidanceConstraintService.apply(head, held, start, Direction.EAST, null, level));
        // The give-up is recorded in the level's village targeting data, not only on the head.
        assertTrue(VillageTargetingSavedData.get(level).getAttemptedTracker().isVillageAttempted(village.villageId));
        assertFalse(head.getVillageState().hasTargetVillage() && village.villageId.equals(
                head.getVillageState().getTargetVillageId()), "the village is given up");

        // With the village cleared, another GIVE_UP_THRESHOLD - 1 held calls follow, and the one
        // after them must return INVALID.
        head.getVillageState().clear();
        for (int i = 1; i < HeadContext.GIVE_UP_THRESHOLD; i++) {
            AvoidanceConstraintService.apply(head, held, start, Direction.EAST, null, level);
        }
        assertEquals(PlacementDecision.Type.INVALID,
                AvoidanceConstraintService.apply(head, held, start, Direction.EAST, null, level).getType());
    }
}
