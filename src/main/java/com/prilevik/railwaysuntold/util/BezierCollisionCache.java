/*
 * Maps packed block positions to collision shapes for curved track, filled and emptied by walking
 * the cells a BezierConnection rasterises to. populateFromBezier and clearFromBezier both call
 * rasterise by reflection and shift each key and its floored height by the first bePositions entry
 * plus one block up. Removal only finds the entries that were put because both methods derive
 * positions the same way. Reflective handles are looked up once into shared static fields.
 */
package com.prilevik.railwaysuntold.util;

import com.simibubi.create.content.trains.track.BezierConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global cache for bezier track collision shapes, keyed by packed block position.
 */
public class BezierCollisionCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/BezierCollisionCache");
    /**
     * Keys are BlockPos.asLong values, so put, get and remove must all pack positions the same
     * way.
     */
    private static final ConcurrentHashMap<Long, VoxelShape> CACHE = new ConcurrentHashMap<>();
    /**
     * Returned by get for every position not in the map: full width and depth, 4 of 16 units high.
     */
    private static final VoxelShape FALLBACK = Block.box(0, 0, 0, 16, 4, 16);

    // Cached reflection
    private static Field bePositionsField;
    private static Method rasteriseMethod;
    private static Method coupleGetFirstMethod;
    private static Method pairGetFirstMethod;
    private static Method pairGetSecondMethod;
    /**
     * Nothing resets this, so one lookup failure stops both populate and clear for the rest of the
     * run.
     */
    private static boolean reflectionFailed = false;

    public static VoxelShape get(BlockPos pos) {
        VoxelShape shape = CACHE.get(pos.asLong());
        return shape != null ? shape : FALLBACK;
    }

    public static void put(BlockPos pos, VoxelShape shape) {
        CACHE.put(pos.asLong(), shape);
    }

    public static void remove(BlockPos pos) {
        CACHE.remove(pos.asLong());
    }

    // ==================== Reflection ====================

    private static boolean initReflection(BezierConnection bc) {
        if (reflectionFailed) return false;
        // A non-null rasteriseMethod marks an earlier success; a partial failure has already set
        // reflectionFailed, which is checked first.
        if (rasteriseMethod != null) return true;

        try {
            rasteriseMethod = bc.getClass().getMethod("rasterise");
            bePositionsField = bc.getClass().getField("bePositions");

            Object bePositions = bePositionsField.get(bc);
            coupleGetFirstMethod = bePositions.getClass().getMethod("getFirst");

            // Calls rasterise only to learn the key class; if the map is empty the pair handles
            // stay null and initPairMethods finds them from the first key seen later.
            Map<?, Double> testMap = (Map<?, Double>) rasteriseMethod.invoke(bc);
            if (!testMap.isEmpty()) {
                Object firstKey = testMap.keySet().iterator().next();
                pairGetFirstMethod = firstKey.getClass().getMethod("getFirst");
                pairGetSecondMethod = firstKey.getClass().getMethod("getSecond");
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("[BEZIER-COLLISION] Reflection init failed, bezier collision disabled: {}", e.getMessage());
            reflectionFailed = true;
            return false;
        }
    }

    private static boolean initPairMethods(Object pairKey) {
        if (pairGetFirstMethod != null) return true;
        try {
            pairGetFirstMethod = pairKey.getClass().getMethod("getFirst");
            pairGetSecondMethod = pairKey.getClass().getMethod("getSecond");
            return true;
        } catch (Exception e) {
            LOGGER.warn("[BEZIER-COLLISION] Pair reflection failed: {}", e.getMessage());
            reflectionFailed = true;
            return false;
        }
    }

    // ==================== Cache Operations ====================

    /**
     * Rasterise bezier and populate cache with collision shapes for each column.
     */
    public static void populateFromBezier(BezierConnection bc) {
        try {
            if (!initReflection(bc)) return;

            Map<Object, Double> yLevels = (Map<Object, Double>) rasteriseMethod.invoke(bc);
            BlockPos bePos = (BlockPos) coupleGetFirstMethod.invoke(bePositionsField.get(bc));

            for (var entry : yLevels.entrySet()) {
                Object key = entry.getKey();
                // Returning here leaves any entries already put for this connection in the cache.
                if (!initPairMethods(key)) return;

                int x = (int) pairGetFirstMethod.invoke(key);
                int z = (int) pairGetSecondMethod.invoke(key);
                double yValue = entry.getValue();

                int floor = Mth.floor(yValue);
                // Example: key (3, -2) at height 64.6 floors to 64; with bePos (100, 70, 200) the
                // target is (103, 135, 198).
                BlockPos targetPos = new BlockPos(x, floor, z).offset(bePos).above(1);

                double frac = yValue - floor;
                // The shape sits in the block above, so the fraction drops by one: 64.6 gives frac
                // 0.6, localY -0.4 and a slab from -0.4 to -0.15.
                double localY = frac - 1.0;
                VoxelShape shape = Shapes.box(0, localY, 0, 1, localY + 0.25, 1);

                put(targetPos, shape);
            }
        } catch (Exception e) {
            LOGGER.warn("[BEZIER-COLLISION] Failed to populate cache: {}", e.getMessage());
        }
    }

    /**
     * Clear cache entries for a bezier from the actual instance.
     */
    public static void clearFromBezier(BezierConnection bc) {
        try {
            if (!initReflection(bc)) return;

            Map<Object, Double> yLevels = (Map<Object, Double>) rasteriseMethod.invoke(bc);
            BlockPos bePos = (BlockPos) coupleGetFirstMethod.invoke(bePositionsField.get(bc));

            for (var entry : yLevels.entrySet()) {
                Object key = entry.getKey();
                if (!initPairMethods(key)) return;

                int x = (int) pairGetFirstMethod.invoke(key);
                int z = (int) pairGetSecondMethod.invoke(key);

                // Floors and offsets exactly as populateFromBezier does; if rasterise now yields
                // other keys or heights, the old entries stay cached.
                int floor = Mth.floor(entry.getValue());
                BlockPos targetPos = new BlockPos(x, floor, z).offset(bePos).above(1);

                remove(targetPos);
            }
        } catch (Exception e) {
            // Entries removed before the failure stay removed; the rest stay cached.
            LOGGER.warn("[BEZIER-COLLISION] Failed to clear cache: {}", e.getMessage());
        }
    }
}
