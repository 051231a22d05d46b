/*
 * Keeps an in-memory list of villages that already have a station, each with its center and chunk
 * rectangle. Registration ignores null IDs or centers and repeated IDs. A lookup by chunk returns
 * the first registered village whose rectangle, widened by one chunk, covers that chunk. The list
 * is saved to and loaded from NBT under "ServicedVillages", and loading replaces the whole list.
 */
package com.prilevik.railwaysuntold.worldgen.village;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

/**
 * Tracks chunk-based bounds of villages that have been serviced (have a station built).
 * Uses ChunkBounds to store scanned village extent for fast overlap detection.
 */
public class ServicedVillageBoundsTracker {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static class VillageBounds {
        public final UUID villageId;
        public final BlockPos center;
        public final ChunkBounds bounds;

        public VillageBounds(UUID villageId, BlockPos center, ChunkBounds bounds) {
            this.villageId = villageId;
            this.center = center;
            this.bounds = bounds;
        }

        /**
         * The test is inclusive on both sides after widening by the buffer. For X bounds 10..12
         * with buffer 1, chunks 9 through 13 match.
         */
        public boolean containsChunk(int chunkX, int chunkZ, int buffer) {
            return chunkX >= bounds.minChunkX() - buffer && chunkX <= bounds.maxChunkX() + buffer &&
                   chunkZ >= bounds.minChunkZ() - buffer && chunkZ <= bounds.maxChunkZ() + buffer;
        }

        public ChunkBounds toChunkBounds() {
            return bounds;
        }

        @Override
        public String toString() {
            // Only the first 8 characters of the UUID string are printed.
            return String.format("VillageBounds[id=%s, center=%s, chunks=(%d,%d)->(%d,%d)]",
                villageId.toString().substring(0, 8), center.toShortString(),
                bounds.minChunkX(), bounds.minChunkZ(), bounds.maxChunkX(), bounds.maxChunkZ());
        }

        /**
         * The center is stored as one packed long, and the four chunk limits are stored as
         * separate ints.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("VillageId", villageId);
            tag.putLong("Center", center.asLong());
            tag.putInt("MinChunkX", bounds.minChunkX());
            tag.putInt("MaxChunkX", bounds.maxChunkX());
            tag.putInt("MinChunkZ", bounds.minChunkZ());
            tag.putInt("MaxChunkZ", bounds.maxChunkZ());
            return tag;
        }

        public static VillageBounds load(CompoundTag tag) {
            UUID villageId = tag.getUUID("VillageId");
            BlockPos center = BlockPos.of(tag.getLong("Center"));
            // The argument order minX, maxX, minZ, maxZ must match the ChunkBounds constructor and
            // the keys written in save.
            ChunkBounds bounds = new ChunkBounds(
                tag.getInt("MinChunkX"),
                tag.getInt("MaxChunkX"),
                tag.getInt("MinChunkZ"),
                tag.getInt("MaxChunkZ")
            );
            return new VillageBounds(villageId, center, bounds);
        }
    }

    /**
     * Kept in registration order with no index, so both the duplicate check and the lookups scan
     * the whole list.
     */
    private final List<VillageBounds> servicedVillages = new ArrayList<>();

    public void registerServicedVillage(UUID villageId, BlockPos center, ChunkBounds bounds) {
        if (villageId == null || center == null) {
            LOGGER.warn("[SERVICED-BOUNDS] Cannot register village with null data");
            return;
        }

        // A repeated ID keeps the first entry's center and bounds, and the new values are dropped
        // without a log.
        for (VillageBounds existing : servicedVillages) {
            if (existing.villageId.equals(villageId)) {
                return;
            }
        }

        VillageBounds villageBounds = new VillageBounds(villageId, center, bounds);
        servicedVillages.add(villageBounds);
    }

    /**
     * When widened rectangles overlap, the village registered earliest wins, and null means no
     * village covers the chunk.
     */
    @Nullable
    public VillageBounds getServicedVillageAt(int chunkX, int chunkZ) {
        for (VillageBounds bounds : servicedVillages) {
            if (bounds.containsChunk(chunkX, chunkZ, 1)) {
                return bounds;
            }
        }
        return null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag villageList = new ListTag();

        for (VillageBounds bounds : servicedVillages) {
            villageList.add(bounds.save());
        }

        tag.put("ServicedVillages", villageList);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Clearing first makes load replace the current entries instead of appending to them.
        servicedVillages.clear();

        // A missing or non-list tag leaves the tracker empty.
        if (tag.contains("ServicedVillages", Tag.TAG_LIST)) {
            ListTag villageList = tag.getList("ServicedVillages", Tag.TAG_COMPOUND);
            for (int i = 0; i < villageList.size(); i++) {
                CompoundTag villageTag = villageList.getCompound(i);
                try {
                    VillageBounds bounds = VillageBounds.load(villageTag);
                    servicedVillages.add(bounds);
                } catch (RuntimeException e) {
                    LOGGER.warn("[SERVICED-BOUNDS] Failed to load village bounds: {}", e.getMessage());
                }
            }
        }
    }
}
