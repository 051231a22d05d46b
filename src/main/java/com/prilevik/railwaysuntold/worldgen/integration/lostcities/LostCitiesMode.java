/*
 * Decides per level whether the Lost Cities integration applies, and hands out one cached grid
 * source per ServerLevel. The config and mod-presence checks run on every call before the cache is
 * consulted, so turning the config off takes effect at once. The WeakHashMap keys let entries for
 * unloaded levels be collected.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

public final class LostCitiesMode {
    /**
     * This sentinel caches "no source" for a level, because a null from get means the level has
     * not been looked up yet.
     */
    private static final Object ABSENT = new Object();
    private static final Map<ServerLevel, Object> CACHE = new WeakHashMap<>();

    private LostCitiesMode() {}

    public static boolean isActive(ServerLevel level) {
        return sourceFor(level) != null;
    }

    @Nullable
    public static synchronized CityGridSource sourceFor(ServerLevel level) {
        if (!RailwaysUntoldConfig.isLostCitiesIntegrationEnabled()) {
            return null;
        }
        if (!LostCitiesGridSource.isLostCitiesPresent()) {
            return null;
        }
        Object cached = CACHE.get(level);
        if (cached != null) {
            return cached == ABSENT ? null : (CityGridSource) cached;
        }
        LostCitiesGridSource source = LostCitiesGridSource.forLevel(level);
        CACHE.put(level, source == null ? ABSENT : source);
        return source;
    }
}
