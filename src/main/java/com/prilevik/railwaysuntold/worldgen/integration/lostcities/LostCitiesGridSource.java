/*
 * Adapts the Lost Cities mod to CityGridSource through reflection, so this code loads whether or
 * not the mod is installed. The static block resolves the mod's classes, a static field and its
 * methods once. If any lookup fails, PRESENT stays false and forLevel returns null, so an instance
 * exists only when every handle resolved. Each instance wraps one level's information object, and
 * every query goes through chunkInfo, which memoizes the last chunk read. Reflective failures in
 * the queries yield false, 0 or null instead of propagating.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

public final class LostCitiesGridSource implements CityGridSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final boolean PRESENT;
    private static final Field LOST_CITIES_IMP;
    private static final Method GET_LOST_INFO;
    private static final Method GET_CHUNK_INFO;
    private static final Method GET_REAL_HEIGHT;
    private static final Method IS_CITY;
    private static final Method GET_CITY_INFO;
    private static final Method GET_CITY_LEVEL;
    private static final Method GET_CITY_RADIUS;
    private static final Method GET_BUILDING_TYPE;
    private static final Method GET_NUM_FLOORS;

    static {
        // Locals collect the handles so each static final is assigned exactly once after the try,
        // whether or not the lookups succeed.
        boolean present = false;
        Field lostCitiesImp = null;
        Method getLostInfo = null;
        Method getChunkInfo = null;
        Method getRealHeight = null;
        Method isCity = null;
        Method getCityInfo = null;
        Method getCityLevel = null;
        Method getCityRadius = null;
        Method getBuildingType = null;
        Method getNumFloors = null;
        try {
            // A missing class, field or method throws a ReflectiveOperationException subtype,
            // which lands in the catch below with present still false.
            Class<?> lostCities = Class.forName("mcjty.lostcities.LostCities");
            Class<?> iLostCities = Class.forName("mcjty.lostcities.api.ILostCities");
            Class<?> iLostCityInformation = Class.forName("mcjty.lostcities.api.ILostCityInformation");
            Class<?> iLostChunkInfo = Class.forName("mcjty.lostcities.api.ILostChunkInfo");
            Class<?> iLostCityInfo = Class.forName("mcjty.lostcities.api.ILostCityInfo");

            // The field is later read with a null receiver in forLevel, so it is used as a static
            // field.
            lostCitiesImp = lostCities.getField("lostCitiesImp");
            getLostInfo = iLostCities.getMethod("getLostInfo", Level.class);
            getChunkInfo = iLostCityInformation.getMethod("getChunkInfo", int.class, int.class);
            getRealHeight = iLostCityInformation.getMethod("getRealHeight", int.class);

            isCity = iLostChunkInfo.getMethod("isCity");
            getCityInfo = iLostChunkInfo.getMethod("getCityInfo");
            getCityLevel = iLostChunkInfo.getMethod("getCityLevel");
            getCityRadius = iLostCityInfo.getMethod("getCityRadius");
            // Street vs building: city chunks without a building type are treated as streets;
            // chunks with a building type carry a floor count.
            getBuildingType = iLostChunkInfo.getMethod("getBuildingType");
            getNumFloors = iLostChunkInfo.getMethod("getNumFloors");
            // This is reached only after every lookup above has succeeded.
            present = true;
        } catch (ReflectiveOperationException e) {
            // Lost Cities is not installed; the integration stays disabled.
        }
        PRESENT = present;
        LOST_CITIES_IMP = lostCitiesImp;
        GET_LOST_INFO = getLostInfo;
        GET_CHUNK_INFO = getChunkInfo;
        GET_REAL_HEIGHT = getRealHeight;
        IS_CITY = isCity;
        GET_CITY_INFO = getCityInfo;
        GET_CITY_LEVEL = getCityLevel;
        GET_CITY_RADIUS = getCityRadius;
        GET_BUILDING_TYPE = getBuildingType;
        GET_NUM_FLOORS = getNumFloors;
    }

    /**
     * The per-level information object. It is the receiver for getChunkInfo and getRealHeight.
     */
    private final Object lostInfo;
    /**
     * These sentinels make the memo count as empty for ordinary chunk coordinates until the first
     * successful read.
     */
    private int memoChunkX = Integer.MIN_VALUE;
    private int memoChunkZ = Integer.MIN_VALUE;
    private Object memoChunkInfo;

    private LostCitiesGridSource(Object lostInfo) {
        this.lostInfo = lostInfo;
    }

    public static boolean isLostCitiesPresent() {
        return PRESENT;
    }

    @Nullable
    public static LostCitiesGridSource forLevel(ServerLevel level) {
        if (!PRESENT) {
            return null;
        }
        try {
            Object impl = LOST_CITIES_IMP.get(null);
            Object info = GET_LOST_INFO.invoke(impl, level);
            // A null info means the mod has no data for this level, and no source is created.
            return info == null ? null : new LostCitiesGridSource(info);
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("[LOSTCITIES] Failed to query LostCities info for level", e);
            return null;
        }
    }

    @Nullable
    private synchronized Object chunkInfo(int chunkX, int chunkZ) {
        if (chunkX == memoChunkX && chunkZ == memoChunkZ) {
            return memoChunkInfo;
        }
        try {
            Object info = GET_CHUNK_INFO.invoke(lostInfo, chunkX, chunkZ);
            memoChunkX = chunkX;
            memoChunkZ = chunkZ;
            memoChunkInfo = info;
            return info;
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("[LOSTCITIES] Failed to read chunk info at {},{}", chunkX, chunkZ, e);
            return null;
        }
    }

    @Override
    public boolean isCity(int chunkX, int chunkZ) {
        Object info = chunkInfo(chunkX, chunkZ);
        if (info == null) {
            return false;
        }
        try {
            return (boolean) IS_CITY.invoke(info);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public boolean isStreet(int chunkX, int chunkZ) {
        Object info = chunkInfo(chunkX, chunkZ);
        if (info == null) {
            return false;
        }
        try {
            // A street is a city chunk with no building type.
            return (boolean) IS_CITY.invoke(info) && GET_BUILDING_TYPE.invoke(info) == null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public int buildingFloors(int chunkX, int chunkZ) {
        Object info = chunkInfo(chunkX, chunkZ);
        if (info == null) {
            return 0;
        }
        try {
            // A chunk with no building type reports 0 floors.
            if (GET_BUILDING_TYPE.invoke(info) == null) {
                return 0;
            }
            return (int) GET_NUM_FLOORS.invoke(info);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    @Override
    public boolean isCityCenter(int chunkX, int chunkZ) {
        Object info = chunkInfo(chunkX, chunkZ);
        if (info == null) {
            return false;
        }
        try {
            // A chunk counts as a city center exactly when it carries a city info object.
            return GET_CITY_INFO.invoke(info) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public float cityRadiusBlocks(int chunkX, int chunkZ) {
        Object info = chunkInfo(chunkX, chunkZ);
        if (info == null) {
            return 0f;
        }
        try {
            Object cityInfo = GET_CITY_INFO.invoke(info);
            if (cityInfo == null) {
                // Non-center chunks report radius 0.
                return 0f;
            }
            return (float) GET_CITY_RADIUS.invoke(cityInfo);
        } catch (ReflectiveOperationException e) {
            return 0f;
        }
    }

    @Override
    public int surfaceY(int chunkX, int chunkZ) {
        Object info = chunkInfo(chunkX, chunkZ);
        if (info == null) {
            return 0;
        }
        try {
            int cityLevel = (int) GET_CITY_LEVEL.invoke(info);
            int realHeight = (int) GET_REAL_HEIGHT.invoke(lostInfo, cityLevel);
            // The result is one above the height reported for the chunk's city level. For example,
            // a real height of 70 gives a surfaceY of 71.
            return realHeight + 1;
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

}
