/*
 * Immutable bundle of execution state, the head's current position and heading, a terrain scan and
 * the server level, passed as one value.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public record PathExecutionContext(
    PathExecutionState state,
    BlockPos currentPos,
    Direction currentDir,
    TerrainScanner.TerrainScan scan,
    ServerLevel level
) {}
