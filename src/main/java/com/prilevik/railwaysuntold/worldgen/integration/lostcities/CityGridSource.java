/*
 * Per-chunk city queries used by the footprint and station code. Streets and floor counts default
 * to none, so an implementation must answer at least the city, center, radius and surface
 * questions.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

public interface CityGridSource {
    boolean isCity(int chunkX, int chunkZ);

    default boolean isStreet(int chunkX, int chunkZ) {
        return false;
    }

    default int buildingFloors(int chunkX, int chunkZ) {
        return 0;
    }

    boolean isCityCenter(int chunkX, int chunkZ);

    float cityRadiusBlocks(int chunkX, int chunkZ);

    int surfaceY(int chunkX, int chunkZ);
}
