/*
 * Checks CoarseRouteFactory and TerrainCostField on a TerrainAtlas whose answers depend only on a
 * water predicate. The route runs from START to TARGET, 480 blocks east at land height.
 * legCrossesWater samples each leg of the compiled route against the same sampler, and the tests
 * check that the route goes around a lake, bridges a channel it cannot avoid, and is blocked by a
 * thin structure.
 */
package com.prilevik.railwaysuntold.worldgen.planner.noise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainCostField;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;
import com.prilevik.railwaysuntold.worldgen.terrain.harness.TerrainAtlas;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.junit.jupiter.api.Test;

/** The coarse route over made-up noise terrain: land at 70, sea level 63, water where asked. */
class CoarseRouteFactoryTest {

    /**
     * Land stands above sea level, so dry columns never count as water.
     */
    private static final int LAND = 70;
    private static final int SEA = 63;
    private static final BlockPos START = new BlockPos(0, LAND, 0);
    private static final BlockPos TARGET = new BlockPos(480, LAND, 0);

    /**
     * Water columns report ground 12 below sea level and planner height at sea level; the water
     * surface is one below sea level everywhere.
     */
    private static NoiseTerrainSampler sampler(BiPredicate<Integer, Integer> water) {
        return new NoiseTerrainSampler(new TerrainAtlas() {
            @Override public int groundHeight(int x, int z) { return water.test(x, z) ? SEA - 12 : LAND; }
            @Override public int plannerHeight(int x, int z) { return water.test(x, z) ? SEA : LAND; }
            @Override public boolean isWater(int x, int z) { return water.test(x, z); }
            @Override public int waterSurface(int x, int z) { return SEA - 1; }
        }, SEA, false);
    }

    private static boolean legCrossesWater(NoiseTerrainSampler sampler, CoarseRoute.CoarseSegment leg) {
        BlockPos a = leg.geometry().start();
        BlockPos b = leg.geometry().end();
        // Samples about every two blocks, at least once: a 100-block leg gives 50 steps and 51
        // samples, both ends included.
        int steps = (int) Math.max(1, Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ()) / 2);
        for (int k = 0; k <= steps; k++) {
            double t = (double) k / steps;
            // Each sample is rounded to the nearest block column.
            if (sampler.hasWaterAtPosition((int) Math.round(a.getX() + (b.getX() - a.getX()) * t),
                    (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void routeGoesAroundALakeAndBridgesWaterItCannotAvoid() {
        // A lake square in the straight line: the route bends around it.
        NoiseTerrainSampler lake = sampler((x, z) -> x >= 180 && x <= 300 && z >= -60 && z <= 60);
        // The lake covers x 180 to 300 and z -60 to 60, which blocks the straight line at z = 0.
        CoarseRouteFactory.Compiled around = CoarseRouteFactory.compute(lake, List.of(), START, Direction.EAST, TARGET, false);
        CoarseRoute route = around.route();
        // At least two legs means the route turns at least once between start and target.
        assertTrue(route.getSegments().size() >= 2, around::toString);
        assertEquals(START, around.corners().get(0));
        assertEquals(TARGET, around.corners().get(around.corners().size() - 1));
        for (CoarseRoute.CoarseSegment leg : route.getSegments()) {
            assertFalse(legCrossesWater(lake, leg), "leg over the lake: " + leg);
            // No leg crosses water, so no leg may be advised as a bridge.
            assertTrue(leg.elevation().elevationAdvice() != CoarseRoute.WaypointType.BRIDGE, leg::toString);
        }
        // The detour must go past the lake's edge at |z| = 60.
        assertTrue(around.corners().stream().anyMatch(c -> Math.abs(c.getZ()) > 60), "no detour: " + around);

        // A channel across the whole search area: the route must cross and advises a bridge there.
        NoiseTerrainSampler channel = sampler((x, z) -> x >= 220 && x <= 236);
        // The channel spans every z, so the route has to cross it.
        CoarseRoute crossing = CoarseRouteFactory.compute(channel, List.of(), START, Direction.EAST, TARGET, false).route();
        // x = 228 is the middle of the 220 to 236 channel.
        CoarseRoute.CoarseSegment over = crossing.getSegmentForPosition(new BlockPos(228, SEA, 0));
        assertNotNull(over);
        assertEquals(CoarseRoute.WaypointType.BRIDGE, over.elevation().elevationAdvice());
        // Both advised heights must stand above sea level so the bridge clears the water.
        assertTrue(over.elevation().advisedStartY() > SEA && over.elevation().advisedEndY() > SEA);
    }

    @Test
    void aStructureThinnerThanACellBlocksTheCellsItRunsThrough() {
        // A wall two blocks thick across the straight line, between the grid's cell corners at 240 and 248.
        BoundingBox wall = new BoundingBox(241, LAND, -100, 242, LAND + 10, 100);
        // Chunk (15, 0) covers x 240 to 255, which contains the wall.
        NoiseStructureScanner.PredictedStructure structure = new NoiseStructureScanner.PredictedStructure(
            "wall", new ChunkPos(15, 0), List.of(wall), new BlockPos(241, LAND, 0), false);
        TerrainCostField field = TerrainCostField.build(sampler((x, z) -> false), START, TARGET, 256, List.of(structure), List.of());
        // The offset from the field's origin divided by the cell size gives the grid column and
        // row of x = 240 and z = 0.
        int ix = (240 - field.worldX(0)) / field.cellSize();
        int iz = (0 - field.worldZ(0)) / field.cellSize();
        // The wall covers only two columns of the cell, yet the whole cell must be blocked.
        assertTrue(field.isBlocked(field.index(ix, iz)), "the route could cross the wall");
    }
}
