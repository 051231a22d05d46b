package com.prilevik.railwaysuntold.util;

import com.simibubi.create.content.trains.track.BezierConnection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_3532;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global cache for bezier track collision shapes, keyed by packed block position.
 */
public class BezierCollisionCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/BezierCollisionCache");
    private static final ConcurrentHashMap<Long, class_265> CACHE = new ConcurrentHashMap<>();
    private static final class_265 FALLBACK = class_2248.method_9541(0, 0, 0, 16, 4, 16);

    // Cached reflection
    private static Field bePositionsField;
    private static Method rasteriseMethod;
    private static Method coupleGetFirstMethod;
    private static Method pairGetFirstMethod;
    private static Method pairGetSecondMethod;
    private static boolean reflectionFailed = false;

    public static class_265 get(class_2338 pos) {
        class_265 shape = CACHE.get(pos.method_10063());
        return shape != null ? shape : FALLBACK;
    }

    public static void put(class_2338 pos, class_265 shape) {
        CACHE.put(pos.method_10063(), shape);
    }

    public static void remove(class_2338 pos) {
        CACHE.remove(pos.method_10063());
    }

    // ==================== Reflection ====================

    private static boolean initReflection(BezierConnection bc) {
        if (reflectionFailed) return false;
        if (rasteriseMethod != null) return true;

        try {
            rasteriseMethod = bc.getClass().getMethod("rasterise");
            bePositionsField = bc.getClass().getField("bePositions");

            Object bePositions = bePositionsField.get(bc);
            coupleGetFirstMethod = bePositions.getClass().getMethod("getFirst");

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
            class_2338 bePos = (class_2338) coupleGetFirstMethod.invoke(bePositionsField.get(bc));

            for (var entry : yLevels.entrySet()) {
                Object key = entry.getKey();
                if (!initPairMethods(key)) return;

                int x = (int) pairGetFirstMethod.invoke(key);
                int z = (int) pairGetSecondMethod.invoke(key);
                double yValue = entry.getValue();

                int floor = class_3532.method_15357(yValue);
                class_2338 targetPos = new class_2338(x, floor, z).method_10081(bePos).method_10086(1);

                double frac = yValue - floor;
                double localY = frac - 1.0;
                class_265 shape = class_259.method_1081(0, localY, 0, 1, localY + 0.25, 1);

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
            class_2338 bePos = (class_2338) coupleGetFirstMethod.invoke(bePositionsField.get(bc));

            for (var entry : yLevels.entrySet()) {
                Object key = entry.getKey();
                if (!initPairMethods(key)) return;

                int x = (int) pairGetFirstMethod.invoke(key);
                int z = (int) pairGetSecondMethod.invoke(key);

                int floor = class_3532.method_15357(entry.getValue());
                class_2338 targetPos = new class_2338(x, floor, z).method_10081(bePos).method_10086(1);

                remove(targetPos);
            }
        } catch (Exception e) {
            LOGGER.warn("[BEZIER-COLLISION] Failed to clear cache: {}", e.getMessage());
        }
    }
}
