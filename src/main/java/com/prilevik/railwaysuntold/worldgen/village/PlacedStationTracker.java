/*
 * Keeps station footprints as axis-aligned boxes, and callers ask whether a block lies inside one
 * or whether a straight horizontal segment at a given height crosses one. Every public method
 * synchronizes on the tracker, so registering, querying and saving never interleave on one
 * instance. save writes each box as two packed block positions, and load rebuilds the list from
 * that form.
 */
package com.prilevik.railwaysuntold.worldgen.village;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Index of placed station footprints, so that collision scans and clearing leave stations alone.
 */
public class PlacedStationTracker {
    /** Vertical slack when testing a trajectory at track height against a footprint. */
    private static final int Y_TOLERANCE = 4;

    public static class StationBounds {
        public final BlockPos minCorner;
        public final BlockPos maxCorner;

        public StationBounds(BlockPos a, BlockPos b) {
            // Reorders the corners per axis, so contains and intersects can assume min <= max; for
            // example, (5,70,-3) and (1,64,2) become min (1,64,-3) and max (5,70,2).
            this.minCorner = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
            this.maxCorner = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        }

        public boolean contains(BlockPos pos) {
            return pos.getX() >= minCorner.getX() && pos.getX() <= maxCorner.getX()
                && pos.getY() >= minCorner.getY() && pos.getY() <= maxCorner.getY()
                && pos.getZ() >= minCorner.getZ() && pos.getZ() <= maxCorner.getZ();
        }

        /** True if the segment (x0,z0)-(x1,z1) at height y crosses this footprint. */
        boolean intersects(int x0, int z0, int x1, int z1, int y) {
            // With Y_TOLERANCE 4, a footprint spanning Y 64..70 accepts track heights from 60 to
            // 74.
            if (y < minCorner.getY() - Y_TOLERANCE || y > maxCorner.getY() + Y_TOLERANCE) {
                return false;
            }
            // Slab clipping of the segment against the X/Z rectangle.
            double t0 = 0.0;
            double t1 = 1.0;
            // Liang–Barsky clipping: the point at t lies inside edge i when p[i]*t <= q[i].
            // Negative p raises the entry t0, positive p lowers the exit t1, and zero p means the
            // segment runs parallel to that edge. Example: segment (0,0)-(10,0) against x 4..6, z
            // -1..1 gives t0 0.4 and t1 0.6, so it crosses.
            double[] p = {-(x1 - x0), x1 - x0, -(z1 - z0), z1 - z0};
            double[] q = {x0 - minCorner.getX(), maxCorner.getX() - x0, z0 - minCorner.getZ(), maxCorner.getZ() - z0};
            for (int i = 0; i < 4; i++) {
                if (p[i] == 0) {
                    if (q[i] < 0) return false;
                } else {
                    double t = q[i] / p[i];
                    if (p[i] < 0) t0 = Math.max(t0, t);
                    else t1 = Math.min(t1, t);
                    if (t0 > t1) return false;
                }
            }
            return true;
        }
    }

    private final List<StationBounds> stations = new ArrayList<>();

    public synchronized void registerStation(BlockPos min, BlockPos max) {
        StationBounds bounds = new StationBounds(min, max);
        for (StationBounds existing : stations) {
            // Compares normalized corners, so a box given with swapped corners is not added twice,
            // while overlapping boxes that differ are both kept.
            if (existing.minCorner.equals(bounds.minCorner) && existing.maxCorner.equals(bounds.maxCorner)) {
                return;
            }
        }
        stations.add(bounds);
    }

    @Nullable
    public synchronized StationBounds getStationIntersectingTrajectory(int x0, int z0, int x1, int z1, int y) {
        // Returns the earliest registered match, not the one nearest the segment start.
        for (StationBounds station : stations) {
            if (station.intersects(x0, z0, x1, z1, y)) {
                return station;
            }
        }
        return null;
    }

    public synchronized boolean isPositionInsideStation(BlockPos pos) {
        for (StationBounds station : stations) {
            if (station.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<StationBounds> getPlacedStations() {
        return List.copyOf(stations);
    }

    public synchronized ListTag save() {
        ListTag list = new ListTag();
        for (StationBounds station : stations) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("Min", station.minCorner.asLong());
            tag.putLong("Max", station.maxCorner.asLong());
            list.add(tag);
        }
        return list;
    }

    public synchronized void load(ListTag list) {
        // Replaces all current entries; tags lacking either long key are skipped.
        stations.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            if (tag.contains("Min", Tag.TAG_LONG) && tag.contains("Max", Tag.TAG_LONG)) {
                stations.add(new StationBounds(BlockPos.of(tag.getLong("Min")), BlockPos.of(tag.getLong("Max"))));
            }
        }
    }
}
