package com.prilevik.railwaysuntold.worldgen.backend;

import net.minecraft.world.phys.Vec3;

/**
 * Data for a single segment of a Bezier curve.
 */
public record BezierSegmentData(
        int index,
        Vec3 position,
        Vec3 derivative,
        Vec3 faceNormal,
        Vec3 normal
) {}
