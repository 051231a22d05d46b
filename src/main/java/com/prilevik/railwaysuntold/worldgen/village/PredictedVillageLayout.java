package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The footprint of a village known before its chunks are generated: the union of its pieces, the
 * chunks that box covers, its center and the building boxes.
 */
public record PredictedVillageLayout(ChunkPos centerChunk, BoundingBox totalBounds, ChunkBounds chunkBounds,
                                     BlockPos center, List<BoundingBox> buildings) {

    public static PredictedVillageLayout create(ChunkPos centerChunk, BoundingBox totalBounds, List<BoundingBox> buildings) {
        ChunkBounds chunkBounds = new ChunkBounds(
            totalBounds.minX() >> 4, totalBounds.maxX() >> 4,
            totalBounds.minZ() >> 4, totalBounds.maxZ() >> 4);
        BlockPos center = new BlockPos(
            (totalBounds.minX() + totalBounds.maxX()) / 2,
            totalBounds.minY(),
            (totalBounds.minZ() + totalBounds.maxZ()) / 2);
        return new PredictedVillageLayout(centerChunk, totalBounds, chunkBounds, center, List.copyOf(buildings));
    }

    /** The chunk extent as station placement takes it. */
    public VillageBounds toVillageBounds() {
        return new VillageBounds(chunkBounds.minChunkX(), chunkBounds.maxChunkX(),
            chunkBounds.minChunkZ(), chunkBounds.maxChunkZ());
    }
}
