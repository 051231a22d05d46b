package com.prilevik.railwaysuntold.worldgen.api;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;

/**
 * Supplies {@link AvoidanceZone}s for a level.
 */
@FunctionalInterface
public interface AvoidanceZoneProvider {
    /**
     * Returns the zones that generated track should avoid in the given level.
     */
    Collection<AvoidanceZone> getZones(ServerLevel level);
}
