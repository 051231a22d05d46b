/*
 * Picks a shared collision shape for a track block state from its TrackBlock.SHAPE value. All five
 * shapes are static constants built once, so every call returns one of those same instances. Four
 * shape values get their own stepped constant, and every other value shares FLAT.
 */
package com.prilevik.railwaysuntold.util;

import com.simibubi.create.content.trains.track.TrackBlock;

import net.minecraft.class_2248;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;

/**
 * Shared track collision shape utilities.
 */
public class TrackCollisionShapes {

    // Flat track: 16x4x16 box (full block width, one quarter high)
    private static final class_265 FLAT = class_2248.method_9541(0, 0, 0, 16, 4, 16);

    // Ascending tracks - stepped shapes that follow the 45° slope of the rail

    // Ascending North
    private static final class_265 ASCENDING_NORTH = class_259.method_17786(
            class_2248.method_9541(0, 0, 12, 16, 4, 16),
            class_2248.method_9541(0, 4, 8, 16, 8, 12),
            class_2248.method_9541(0, 8, 4, 16, 12, 8),
            class_2248.method_9541(0, 12, 0, 16, 16, 4)
    );

    // Ascending South
    private static final class_265 ASCENDING_SOUTH = class_259.method_17786(
            class_2248.method_9541(0, 0, 0, 16, 4, 4),
            class_2248.method_9541(0, 4, 4, 16, 8, 8),
            class_2248.method_9541(0, 8, 8, 16, 12, 12),
            class_2248.method_9541(0, 12, 12, 16, 16, 16)
    );

    // Ascending East
    private static final class_265 ASCENDING_EAST = class_259.method_17786(
            class_2248.method_9541(0, 0, 0, 4, 4, 16),
            class_2248.method_9541(4, 4, 0, 8, 8, 16),
            class_2248.method_9541(8, 8, 0, 12, 12, 16),
            class_2248.method_9541(12, 12, 0, 16, 16, 16)
    );

    // Ascending West
    private static final class_265 ASCENDING_WEST = class_259.method_17786(
            class_2248.method_9541(12, 0, 0, 16, 4, 16),
            class_2248.method_9541(8, 4, 0, 12, 8, 16),
            class_2248.method_9541(4, 8, 0, 8, 12, 16),
            class_2248.method_9541(0, 12, 0, 4, 16, 16)
    );

    public static class_265 getCollisionShape(class_2680 state) {
        // Only the TrackBlock.SHAPE value of the state decides the result; no other property is
        // read.
        var shape = state.method_11654(TrackBlock.SHAPE);
        return switch (shape) {
            case AN -> ASCENDING_NORTH;
            case AS -> ASCENDING_SOUTH;
            case AE -> ASCENDING_EAST;
            case AW -> ASCENDING_WEST;
            // Every shape value besides AN, AS, AE and AW, curved or diagonal ones included, falls
            // back to FLAT.
            default -> FLAT;
        };
    }
}
