package com.prilevik.railwaysuntold.worldgen.placement.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Utility class for calculating turn direction during village approach.
 */
public class VillageApproachValidator {

    /**
     * Calculates which way the current position would turn to head toward the village.
     *
     * @param current Current position
     * @param currentDir Current direction
     * @param villageCenter Target village center
     * @return -1 for left, 1 for right, 0 for straight
     */
    public static int calculateTurnDirection(BlockPos current, Direction currentDir, BlockPos villageCenter) {
        // Any null argument reads as straight ahead.
        if (current == null || villageCenter == null || currentDir == null) return 0;

        int dx = villageCenter.getX() - current.getX();
        int dz = villageCenter.getZ() - current.getZ();

        // Cross product to determine turn: positive = turn right, negative = turn left
        int dirX = currentDir.getStepX();
        int dirZ = currentDir.getStepZ();
        // Worked example: facing north (0,-1) with the target east (dx=1, dz=0) gives cross = 0*0
        // - (-1)*1 = 1, a right turn. A target directly ahead or directly behind gives 0.
        int cross = dirX * dz - dirZ * dx;

        if (cross > 0) return 1;
        if (cross < 0) return -1;
        return 0;
    }
}
