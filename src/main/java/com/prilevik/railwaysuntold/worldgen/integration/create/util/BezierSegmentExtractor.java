package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.prilevik.railwaysuntold.worldgen.backend.BezierSegmentData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Reads a Create curve ({@code BezierConnection}) as backend-neutral data: one sample per drawn
 * segment and the two track blocks holding it.
 */
public final class BezierSegmentExtractor {

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double DERIVATIVE_STEP = 1.0e-3;

    private BezierSegmentExtractor() {}

    /** The two track blocks a curve joins, first the one that holds this copy. */
    public record BezierEndpoints(BlockPos first, BlockPos second) {}

    @Nullable
    public static BezierEndpoints extractEndpoints(Object curve) {
        return curve instanceof BezierConnection c
            ? new BezierEndpoints(c.bePositions.getFirst(), c.bePositions.getSecond())
            : null;
    }

    /**
     * Samples at the ends of each of the curve's one-block segments (index 0 at the curve start):
     * position at rail height, derivative along the curve, the up face normal and the normal
     * across the track. Empty for anything but a Create curve.
     */
    public static List<BezierSegmentData> extractSegments(Object curve) {
        if (!(curve instanceof BezierConnection c)) return List.of();
        int count = c.getSegmentCount();
        List<BezierSegmentData> segments = new ArrayList<>(count + 1);
        for (int i = 0; i <= count; i++) {
            double t = i / (double) count;
            Vec3 position = c.getPosition(t);
            double t0 = Math.max(0.0, t - DERIVATIVE_STEP);
            double t1 = Math.min(1.0, t + DERIVATIVE_STEP);
            Vec3 derivative = c.getPosition(t1).subtract(c.getPosition(t0)).scale(1.0 / (t1 - t0));
            Vec3 across = new Vec3(derivative.z, 0.0, -derivative.x); // up x derivative
            Vec3 normal = across.lengthSqr() < 1.0e-12 ? new Vec3(1.0, 0.0, 0.0) : across.normalize();
            segments.add(new BezierSegmentData(i, position, derivative, UP, normal));
        }
        return segments;
    }
}
