package com.prilevik.railwaysuntold.util.chunk;

/**
 * An inclusive rectangle of chunk coordinates, e.g. the chunks a village covers.
 */
public record ChunkBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
}
