package com.prilevik.railwaysuntold.safetyzone.data;

import java.util.UUID;

import net.minecraft.class_2338;

/**
 * Data transfer record for syncing safety zones to clients.
 */
public record SafetyZoneData(
        UUID zoneId,
        String name,
        class_2338 minCorner,
        class_2338 maxCorner,
        boolean visible
) {
}
