package com.prilevik.railwaysuntold.worldgen.planner.terrain;

import com.prilevik.railwaysuntold.worldgen.planner.PathPlannerConfig;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Context passed to each terrain strategy.
 *
 * <p>Contains all information needed to generate segments for a zone,
 * including position, direction, terrain data, and configuration.
 */
public record TerrainStrategyContext(
    BlockPos currentPos,
    Direction currentDir,
    int currentHeight,
    TerrainZoneAnalyzer.TerrainZone zone,
    TerrainScanner.TerrainScan scan,
    PathPlannerConfig config,
    Random random,
    /** Available lookahead distance (blocks from current position) */
    int availableLookahead,
    /** Optional coarse route segment for waypoint-directed planning */
    @Nullable CoarseRoute.CoarseSegment coarseSegment
) {}
