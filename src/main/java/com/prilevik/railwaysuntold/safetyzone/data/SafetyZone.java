/*
 * An axis-aligned box of blocks with an id, a name and a visibility flag, stored so that one
 * corner holds the smallest and the other the largest value on each axis. It converts to and from
 * a flat NBT compound with one int per coordinate. Reading back goes through the constructor, so
 * the same ordering is applied again. The static containsPosition takes bare corners rather than a
 * zone and counts all six faces as inside.
 */
package com.prilevik.railwaysuntold.safetyzone.data;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class SafetyZone {
    private final UUID zoneId;
    private final String name;
    private final BlockPos minCorner;
    private final BlockPos maxCorner;
    private boolean visible;

    public SafetyZone(UUID zoneId, String name, BlockPos corner1, BlockPos corner2, boolean visible) {
        this.zoneId = zoneId;
        this.name = name;

        // Each axis is sorted on its own, so corners (10, 64, -5) and (2, 70, -9) give min (2, 64,
        // -9) and max (10, 70, -5); any two opposite corners describe the same box.
        this.minCorner = new BlockPos(
                Math.min(corner1.getX(), corner2.getX()),
                Math.min(corner1.getY(), corner2.getY()),
                Math.min(corner1.getZ(), corner2.getZ())
        );

        this.maxCorner = new BlockPos(
                Math.max(corner1.getX(), corner2.getX()),
                Math.max(corner1.getY(), corner2.getY()),
                Math.max(corner1.getZ(), corner2.getZ())
        );
        this.visible = visible;
    }

    public static SafetyZone fromNbt(CompoundTag tag) {
        UUID zoneId = tag.getUUID("zoneId");
        String name = tag.getString("name");
        BlockPos minCorner = new BlockPos(
                tag.getInt("minX"),
                tag.getInt("minY"),
                tag.getInt("minZ")
        );
        BlockPos maxCorner = new BlockPos(
                tag.getInt("maxX"),
                tag.getInt("maxY"),
                tag.getInt("maxZ")
        );
        boolean visible = tag.getBoolean("visible");

        // The stored corners are already ordered, so passing them through the constructor again
        // leaves them unchanged.
        return new SafetyZone(zoneId, name, minCorner, maxCorner, visible);
    }

    /**
     * Key names here must match the ones fromNbt reads, or a saved zone loads with different
     * values.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("zoneId", zoneId);
        tag.putString("name", name);
        tag.putInt("minX", minCorner.getX());
        tag.putInt("minY", minCorner.getY());
        tag.putInt("minZ", minCorner.getZ());
        tag.putInt("maxX", maxCorner.getX());
        tag.putInt("maxY", maxCorner.getY());
        tag.putInt("maxZ", maxCorner.getZ());
        tag.putBoolean("visible", visible);
        return tag;
    }

    /**
     * Both bounds are inclusive, so min (0,0,0) and max (2,0,0) contain three positions along x;
     * if min is larger than max on an axis, no position matches.
     */
    public static boolean containsPosition(BlockPos pos, BlockPos minCorner, BlockPos maxCorner) {
        return pos.getX() >= minCorner.getX() && pos.getX() <= maxCorner.getX() &&
               pos.getY() >= minCorner.getY() && pos.getY() <= maxCorner.getY() &&
               pos.getZ() >= minCorner.getZ() && pos.getZ() <= maxCorner.getZ();
    }

    public UUID getZoneId() {
        return zoneId;
    }

    public String getName() {
        return name;
    }

    public BlockPos getMinCorner() {
        return minCorner;
    }

    public BlockPos getMaxCorner() {
        return maxCorner;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The only mutable field; SafetyZoneSavedData.toggleZoneVisibility calls setDirty after using
     * it so the change is saved.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
