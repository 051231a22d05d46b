package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * An obstacle found in a head's path: the box to keep out of (buffer included) and a
 * description for logs.
 */
public record ObstacleInfo(BoundingBox box, String description) {
}
