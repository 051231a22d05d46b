package com.prilevik.railwaysuntold.worldgen.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Where a head should arrive to build its station at a village, and the direction it travels there.
 */
public record StationPlan(BlockPos arrivalPos, Direction arrivalDir) {
}
