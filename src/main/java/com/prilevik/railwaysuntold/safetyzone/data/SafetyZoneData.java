package com.prilevik.railwaysuntold.safetyzone.data;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Data transfer record for syncing safety zones to clients.
 */
public record SafetyZoneData(
        UUID zoneId,
        String name,
        BlockPos minCorner,
        BlockPos maxCorner,
        boolean visible
) {
}
