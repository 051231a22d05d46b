package com.prilevik.railwaysuntold.worldgen.terrain;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.village.util.NaturalBlockClassifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

/**
 * Detects structures along track paths to avoid placing track through buildings.
 * Checks for bounding boxes of known structures in loaded chunks.
 * Features built-in cache with 1000 entry limit.
 */
public class StructureDetector {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // Built-in LRU cache with 1000 entry limit
    private static final int CACHE_SIZE_LIMIT = 1000;
    /**
     * The third argument turns on access order, so every get() moves the entry to the newest end
     * and counts as a structural change. That is why reads below also lock on this map. Locking on
     * the synchronizedMap wrapper uses the same lock its own methods use.
     */
    private static final Map<CacheKey, List<StructureStart>> STRUCTURE_CACHE = 
        Collections.synchronizedMap(new LinkedHashMap<CacheKey, List<StructureStart>>(CACHE_SIZE_LIMIT, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<CacheKey, List<StructureStart>> eldest) {
                // This runs after each put. When the 1001st key goes in, the key that was least
                // recently read or written is dropped, so the map never holds more than 1000
                // entries after a put returns.
                return size() > CACHE_SIZE_LIMIT;
            }
        });

    /** A cached chunk: the same chunk position in another dimension holds other structures. */
    private record CacheKey(ResourceKey<Level> dimension, long chunk) {}
    
    public static List<StructureStart> getStructuresInPath(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            int trackY,
            int yTolerance,
            com.prilevik.railwaysuntold.config.RailwaysUntoldConfig config) {
        
        // Early return if avoidance is disabled
        if (!config.ENABLE_ALL_AVOIDANCE) {
            // This is a new mutable list, never the cached one.
            return new ArrayList<>();
        }
        
        List<StructureStart> intersectingStructures = new ArrayList<>();
        
        final int buffer = config.STRUCTURE_BUFFER_DISTANCE;
        
        // Calculate path bounding box
        int minX = Math.min(start.getX(), end.getX()) - buffer;
        int maxX = Math.max(start.getX(), end.getX()) + buffer;
        int minZ = Math.min(start.getZ(), end.getZ()) - buffer;
        int maxZ = Math.max(start.getZ(), end.getZ()) + buffer;
        // The vertical range uses the tolerance, not the buffer. The structure box is still grown
        // by the buffer in Y as well.
        int minY = trackY - yTolerance;
        int maxY = trackY + yTolerance;
        
        BoundingBox pathBox = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        
        // Convert to chunk coordinates
        int minChunkX = ChunkCoordinateUtil.getChunkX(minX);
        int maxChunkX = ChunkCoordinateUtil.getChunkX(maxX);
        int minChunkZ = ChunkCoordinateUtil.getChunkZ(minZ);
        int maxChunkZ = ChunkCoordinateUtil.getChunkZ(maxZ);
        
        // Expand search by one chunk to catch structures that start just outside
        minChunkX--;
        maxChunkX++;
        minChunkZ--;
        maxChunkZ++;
        
        // Check chunks in path (only loaded chunks to avoid blocking)
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Only check chunks that are already loaded
                if (ChunkCoordinateUtil.getLoadedChunk(level, cx, cz) != null) {
                    ChunkPos chunkPos = new ChunkPos(cx, cz);
                    
                    // Get structures in this chunk
                    List<StructureStart> chunkStructures = getStructuresInChunk(level, chunkPos);
                    
                    for (StructureStart structure : chunkStructures) {
                        if (structure.isValid()) {
                            // Skip villages - we don't avoid village paths
                            if (isVillageStructure(structure, level)) {
                                continue;
                            }
                            
                            // Expand structure bounding box by buffer
                            BoundingBox structBox = getStructureBoundingBox(structure, buffer);

                            // Check vertical intersection
                            if (isWithinStructureYLevel(structure, trackY, yTolerance, config)) {
                                // Check horizontal+vertical intersection
                                if (pathBox.intersects(structBox) && !intersectingStructures.contains(structure)) {
                                    intersectingStructures.add(structure);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return intersectingStructures;
    }
    
    /**
     * Filters structures by checking if there are actual non-natural blocks in the track path area.
     * This prevents false positives from coincidental structure chunk placement.
     * 
     * @param level The server level
     * @param start Track start position
     * @param end Track end position
     * @param structures List of potential structures from chunk scanning
     * @return The given structures if the path has non-natural blocks, otherwise an empty list
     */
    public static List<StructureStart> filterStructuresWithActualBlocks(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            List<StructureStart> structures) {
        
        if (structures.isEmpty()) {
            // The caller's own list is returned, not a copy.
            return structures;
        }
        
        // Check the track path with the configured expansion plus a 2-block margin
        int horizontalRadius = RailwaysUntoldConfig.getHorizontalExpansion() + 2;
        int verticalHeight = RailwaysUntoldConfig.getVerticalExpansion() + 2;
        
        // Check if path has ANY non-natural blocks - if not, ignore all structures
        if (!hasNonNaturalBlocksInPath(level, start, end, horizontalRadius, verticalHeight)) {
            LOGGER.debug("[STRUCTURE-FILTER] No non-natural blocks found in track path from {} to {}, ignoring {} structure(s)", 
                       start.toShortString(), end.toShortString(), structures.size());
            // This is all or nothing. Enough non-natural blocks anywhere in the path box keep
            // every given structure, and too few drop them all.
            return new ArrayList<>();
        }
        
        // If we found non-natural blocks, trust the structure detection
        return structures;
    }
    
    /**
     * Checks if there are any non-natural blocks along the track path.
     * Samples the expanded bounding box of the path and stops once enough non-natural blocks are found.
     */
    public static boolean hasNonNaturalBlocksInPath(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            int horizontalRadius,
            int verticalHeight) {
        
        // Calculate expanded bounding box of area to check
        int minX = Math.min(start.getX(), end.getX());
        int maxX = Math.max(start.getX(), end.getX());
        int minZ = Math.min(start.getZ(), end.getZ());
        int maxZ = Math.max(start.getZ(), end.getZ());
        int minY = Math.min(start.getY(), end.getY());
        int maxY = Math.max(start.getY(), end.getY());
        
        // Expand the search area made by horizontal and vertical expansion distances
        minX -= horizontalRadius;
        maxX += horizontalRadius;
        minZ -= horizontalRadius;
        maxZ += horizontalRadius;
        // Only one block is added below the lower endpoint. verticalHeight widens the box upward
        // only.
        minY -= 1; // One block under track level
        maxY += verticalHeight; // Vertical expansion upward

        // Sample with step 2 to reduce checks by 8x (0.125 * full area)
        // This maintains coverage since structures are larger than 2-block steps
        int sampleStep = 2;
        int nonNaturalCount = 0;
        // Three non-natural samples are needed, so one or two stray blocks do not make the path
        // count as built.
        int requiredCount = 3; 
        
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        // Only positions at even offsets from the min corner on each axis are read. An 11-block
        // span gives 6 samples (offsets 0, 2, ..., 10).
        for (int x = minX; x <= maxX; x += sampleStep) {
            for (int z = minZ; z <= maxZ; z += sampleStep) {
                for (int y = minY; y <= maxY; y += sampleStep) {
                    checkPos.set(x, y, z);
                    
                    BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, checkPos);
                    // A null state is skipped, so positions that cannot be read never count toward
                    // the three.
                    if (state != null && !NaturalBlockClassifier.isNaturalBlock(state, state.getBlock())) {
                        nonNaturalCount++;
                        if (nonNaturalCount >= requiredCount) {
                            LOGGER.debug("[STRUCTURE-FILTER] Found non-natural block {} at {} in track path",
                                       state.getBlock(), checkPos);
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Quick check if there are ANY registered structures in an area.
     * Returns as soon as one valid structure is found.
     */
    public static boolean hasAnyRegisteredStructuresInArea(
            ServerLevel level,
            int minX, int minZ,
            int maxX, int maxZ) {
        
        // Convert to chunk coordinates
        int minChunkX = ChunkCoordinateUtil.getChunkX(minX);
        // Unlike getStructuresInPath, this uses no buffer, no extra chunk ring, no Y test and no
        // village filter. Any valid start in a loaded chunk counts.
        int maxChunkX = ChunkCoordinateUtil.getChunkX(maxX);
        int minChunkZ = ChunkCoordinateUtil.getChunkZ(minZ);
        int maxChunkZ = ChunkCoordinateUtil.getChunkZ(maxZ);
        
        // Check chunks in the area (only loaded chunks to avoid blocking)
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (ChunkCoordinateUtil.getLoadedChunk(level, cx, cz) != null) {
                    ChunkPos chunkPos = new ChunkPos(cx, cz);
                    List<StructureStart> structures = getStructuresInChunk(level, chunkPos);
                    
                    // If we find ANY registered structure, return true immediately
                    for (StructureStart structure : structures) {
                        if (structure.isValid()) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Checks if a structure is within the Y level to consider for avoidance.
     * 
     * @param structure The structure to check
     * @param trackY The track Y level
     * @param tolerance The Y tolerance range
     * @param config Configuration settings
     * @return true if the structure should be considered for avoidance
     */
    public static boolean isWithinStructureYLevel(StructureStart structure, int trackY, int tolerance, com.prilevik.railwaysuntold.config.RailwaysUntoldConfig config) {
        BoundingBox box = structure.getBoundingBox();
        int structureTop = box.maxY();
        int structureBottom = box.minY();
        
        // If the track is more than 2 blocks above the top of the structure, it passes over it
        if (structureTop < trackY - 2) {
            return false;
        }
        
        // These thresholds are fixed Y values and do not depend on the level's height range.
        boolean trackIsUnderground = trackY < 50;
        boolean structureIsSurface = structureTop >= 70;
        
        // Cross-layer check: if track is underground and the structure reaches the surface,
        // only avoid if the structure's bottom comes down to the track level.
        if (trackIsUnderground && structureIsSurface) {
            // Underground track under a surface structure ignores the tolerance and the
            // underground setting. With trackY 40, a structure spanning 35..90 is avoided (35 <=
            // 42), while one spanning 43..90 is not.
            return structureBottom <= trackY + 2;
        }
        
        if (!config.AVOID_UNDERGROUND_STRUCTURES) {
            boolean isProbablyUnderground = structureTop < 70 && structureBottom < 50;
            // Both conditions must hold. A structure with top 65 and bottom 55 is not treated as
            // underground here.
            if (isProbablyUnderground) {
                return false;
            }
        }
        
        // Final fallback: strict Y range overlap check
        return doesYRangeOverlap(box, trackY, tolerance);
    }
    
    /**
     * Checks if the structure's Y range overlaps with the track Y range (with tolerance).
     */
    private static boolean doesYRangeOverlap(BoundingBox box, int trackY, int tolerance) {
        return TerrainHeightUtil.doesYRangeOverlap(box.minY(), box.maxY(), trackY, tolerance);
    }
    
    /**
     * Gets a bounding box for the structure, expanded by a buffer.
     */
    public static BoundingBox getStructureBoundingBox(StructureStart structure, int buffer) {
        BoundingBox original = structure.getBoundingBox();
        // The buffer is applied on all three axes, Y included.
        return new BoundingBox(
            original.minX() - buffer,
            original.minY() - buffer,
            original.minZ() - buffer,
            original.maxX() + buffer,
            original.maxY() + buffer,
            original.maxZ() + buffer
        );
    }
    
    /**
     * Gets structures in a chunk using structure manager.
     * Checks cache first, then populates if miss.
     */
    private static List<StructureStart> getStructuresInChunk(ServerLevel level, ChunkPos chunkPos) {
        CacheKey cacheKey = new CacheKey(level.dimension(), chunkPos.toLong());
        
        // Check cache first
        synchronized (STRUCTURE_CACHE) {
            List<StructureStart> cached = STRUCTURE_CACHE.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        
        // Only use chunks that are already loaded
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        // Unloaded chunks get a fresh empty list that is not cached. A later call, after the chunk
        // has loaded, can still see its real starts.
        if (chunk == null) {
            // Chunk not loaded, return empty list without caching
            return new ArrayList<>();
        }
        
        // Get structure manager and check which structures start in this chunk
        StructureManager structureManager = level.structureManager();
        // The structure lookup runs outside the lock, so two threads can both fill the same chunk.
        // The second check below keeps whichever list was stored first, so every caller gets the
        // same list instance for a key. That list is the cached object itself, so callers must
        // only read it.
        List<StructureStart> structures = new ArrayList<>();
        
        // Using always-true predicate to get all structures in this chunk
        List<StructureStart> structureStarts = structureManager.startsForStructure(chunkPos, structure -> {
            return true;
        });
        structures.addAll(structureStarts);
        
        // Check for concurrent access and either return existing entry or store new one
        synchronized (STRUCTURE_CACHE) {
            List<StructureStart> existing = STRUCTURE_CACHE.get(cacheKey);
            if (existing != null) {
                // Another thread populated it first, return that result
                return existing;
            }
            
            // Cache and return our result
            STRUCTURE_CACHE.put(cacheKey, structures);
            return structures;
        }
    }
    
    /**
     * Checks if the track is already retreating from nearby structures.
     * Returns true if the end of the segment is farther from every structure in the path than the start.
     */
    public static boolean isRetreatingFromStructures(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            int trackY,
            int yTolerance,
            com.prilevik.railwaysuntold.config.RailwaysUntoldConfig config) {

        List<StructureStart> structures = getStructuresInPath(level, start, end, trackY, yTolerance, config);
        
        if (structures.isEmpty()) {
            // No structures in the path means "not retreating" rather than "retreating".
            return false;
        }
        
        // Every structure must end strictly farther away. One tie or one closer structure returns
        // false. Manhattan distance includes Y. Example: with center (10,64,0), start (0,64,0) is
        // 10 away and end (-1,64,0) is 11, so the track is retreating.
        for (StructureStart structure : structures) {
            BoundingBox box = structure.getBoundingBox();
            BlockPos structureCenter = box.getCenter();
            
            // Calculate Manhattan distances
            int startDistance = start.distManhattan(structureCenter);
            int endDistance = end.distManhattan(structureCenter);
            
            // If end is not farther from structure than start, we're not retreating
            if (endDistance <= startDistance) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Clears the structure cache.
     */
    public static void clearCache() {
        // Entries for every dimension are dropped at once.
        STRUCTURE_CACHE.clear();
    }
    
    /**
     * Gets the namespaced ID (resource location) for a structure from its StructureStart.
     *
     * @param structureStart The structure start object
     * @param level The server level to look up the registry
     * @return The resource location as a string (e.g., "minecraft:village_plains"), or "unknown" if not found
     */
    private static String getStructureName(StructureStart structureStart, ServerLevel level) {
        // Get the Structure object from the StructureStart
        Structure structure = structureStart.getStructure();
        
        if (level == null) {
            return "unknown";
        }
        
        // Search the registry to find this structure holder
        HolderLookup.RegistryLookup<Structure> registryLookup = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);

        // Iterate over all structure holders and compare by value
        for (Holder.Reference<Structure> holder : registryLookup.listElements().toList()) {
            // Holders are matched by identity against every registered structure. A structure with
            // no registered holder yields "unknown", so it is never treated as a village.
            if (holder.value() == structure) {
                return holder.key().location().toString();
            }
        }
        
        return "unknown";
    }
    
    /**
     * Checks if a structure is a village or road structure that should not be avoided.
     * Villages and their connecting roads are navigatable terrain, not obstacles.
     * Uses the structure's namespaced ID (e.g., "minecraft:village_plains").
     * 
     * @param structureStart The structure to check
     * @param level The server level
     * @return true if it's a village/road that should not block track paths
     */
    private static boolean isVillageStructure(StructureStart structureStart, ServerLevel level) {
        String structureName = getStructureName(structureStart, level);
        
        // Any structure with "village" in its name is not an obstacle
        return structureName.toLowerCase().contains("village");
    }
}
