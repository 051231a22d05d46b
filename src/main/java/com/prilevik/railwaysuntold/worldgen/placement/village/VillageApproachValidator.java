package com.prilevik.railwaysuntold.worldgen.placement.village;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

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
    public static int calculateTurnDirection(class_2338 current, class_2350 currentDir, class_2338 villageCenter) {
        if (current == null || villageCenter == null || currentDir == null) return 0;

        int dx = villageCenter.method_10263() - current.method_10263();
        int dz = villageCenter.method_10260() - current.method_10260();

        // Cross product to determine turn: positive = turn right, negative = turn left
        int dirX = currentDir.method_10148();
        int dirZ = currentDir.method_10165();
        int cross = dirX * dz - dirZ * dx;

        if (cross > 0) return 1;
        if (cross < 0) return -1;
        return 0;
    }
}
