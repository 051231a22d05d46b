package com.prilevik.railwaysuntold.worldgen.village;

import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Chunk extent of a village, as station placement uses it. It is the bounds type
 * {@link VillageBoundsScanner} produces, so a scan result and a predicted extent are one thing.
 */
public class VillageBounds extends VillageBoundsScanner.VillageBounds {

    /** Bounds known completely (from a predicted layout). */
    public VillageBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        super(minChunkX, maxChunkX, minChunkZ, maxChunkZ, Set.of());
    }

    public VillageBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                         Set<ChunkPos> missingChunks, boolean empty) {
        super(minChunkX, maxChunkX, minChunkZ, maxChunkZ, missingChunks, empty);
    }

    /** The same bounds as a scan result. */
    public static VillageBounds of(VillageBoundsScanner.VillageBounds scanned) {
        if (scanned instanceof VillageBounds bounds) {
            return bounds;
        }
        return new VillageBounds(scanned.minChunkX, scanned.maxChunkX, scanned.minChunkZ, scanned.maxChunkZ,
            scanned.getMissingChunks(), scanned.isEmpty());
    }
}
