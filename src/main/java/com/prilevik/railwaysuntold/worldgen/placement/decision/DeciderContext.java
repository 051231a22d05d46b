package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * What a {@link PlacementRule} sees for one expansion step: the head, where and which way it
 * expands from, the terrain scan ahead, the level and config, and how far ahead the scan reaches.
 */
public record DeciderContext(
    TrackExpansionHead head,
    BlockPos start,
    Direction direction,
    TerrainScanner.TerrainScan scan,
    ServerLevel level,
    RailwaysUntoldConfig config,
    int availableLookahead
) {
}
