package com.prilevik.railwaysuntold.safetyzone.client;

import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Client-side cache of safety zones received from server.
 */
public class SafetyZoneClientCache {

    /**
     * Simplified zone data for client rendering.
     */
    public record CachedZone(
        UUID zoneId,
        String name,
        BlockPos minCorner,
        BlockPos maxCorner,
        boolean visible
    ) {}

    /**
     * This list is also the lock for version. Every read or write of either field must synchronize
     * on it.
     */
    private static final List<CachedZone> zones = new ArrayList<>();
    private static int version = 0;

    /**
     * Update cache from server packet.
     */
    public static void updateFromPacket(List<SafetyZoneData> zoneDataList) {
        synchronized (zones) {
            zones.clear();
            for (SafetyZoneData data : zoneDataList) {
                zones.add(new CachedZone(
                    data.zoneId(),
                    data.name(),
                    data.minCorner(),
                    data.maxCorner(),
                    data.visible()
                ));
            }
            // The version rises once per packet, so a caller can spot new data by comparing with a
            // value it saved. Clearing resets it to 0.
            version++;
        }
    }

    /**
     * Get current version (increments on each update).
     */
    public static int getVersion() {
        synchronized (zones) {
            return version;
        }
    }

    /**
     * Get all cached zones.
     */
    public static List<CachedZone> getZones() {
        synchronized (zones) {
            // Returns a copy, so callers can iterate outside the lock while a packet replaces the
            // contents.
            return new ArrayList<>(zones);
        }
    }

    /**
     * Clear the cache.
     */
    public static void clear() {
        synchronized (zones) {
            zones.clear();
            version = 0;
        }
    }
}
