// Stand-in for Minecraft's ChunkGenerator: a seeded terrain. Ground height per column comes from value noise of the
// seed (continents and oceans, hills, rivers cut down below sea level); columns are bedrock, stone (deepslate below
// y 0), dirt and grass (sand or gravel under water), with water up to the sea. Biomes follow from the same heights
// (ocean, river, beach, plains, forest, hills), and structures start on their sets' grids where the biome allows.
// The look-ahead calls (base height, base column, biome, structure starts) and chunk generation read the same
// functions, so a look-ahead and a later load agree. Holds only what Railways Untold calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGenerator {
    public static final int SEA_LEVEL = 63;
    public static final int MIN_Y = -64;
    /** How far (in chunks) a structure's pieces may reach from its start chunk. */
    private static final int STRUCTURE_REACH_CHUNKS = 4;
    private static final double RIVER_WIDTH = 0.035;

    private final long seed;
    private final ChunkGeneratorStructureState structureState;
    private final Map<Long, StructureStart> startCache = new ConcurrentHashMap<>();

    public ChunkGenerator(long seed) {
        this.seed = seed;
        List<Holder<StructureSet>> sets = new ArrayList<>();
        VanillaRegistries.STRUCTURE_SETS.holders().forEach(sets::add);
        this.structureState = new ChunkGeneratorStructureState(seed, sets);
    }

    public long getSeed() { return seed; }

    public int getSeaLevel() { return SEA_LEVEL; }

    public ChunkGeneratorStructureState getStructureState() { return structureState; }

    // ---- terrain -------------------------------------------------------------------------------------------

    /** Value noise in [-1, 1] at (x, z) with the given cell size, one lattice per salt. */
    private double noise(double x, double z, double scale, long salt) {
        double fx = x / scale, fz = z / scale;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = fx - ix, tz = fz - iz;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = lattice(ix, iz, salt), b = lattice(ix + 1, iz, salt);
        double c = lattice(ix, iz + 1, salt), d = lattice(ix + 1, iz + 1, salt);
        return (a + (b - a) * tx) + ((c + (d - c) * tx) - (a + (b - a) * tx)) * tz;
    }

    private double lattice(int ix, int iz, long salt) {
        long h = seed * 6364136223846793005L + salt;
        h ^= ix * 0x9E3779B97F4A7C15L;
        h ^= iz * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    private double octaves(double x, double z, double scale, int count, long salt) {
        double sum = 0, amp = 1, norm = 0;
        for (int i = 0; i < count; i++) {
            sum += noise(x, z, scale, salt + i) * amp;
            norm += amp;
            amp *= 0.5;
            scale *= 0.5;
        }
        return sum / norm;
    }

    /** 0 in the open ocean, 1 inland, from the continent noise. */
    private double landness(int x, int z) {
        double c = octaves(x, z, 1200, 3, 11);
        return Math.min(1, Math.max(0, (c + 0.35) / 0.3));
    }

    private double river(int x, int z) {
        return Math.abs(octaves(x, z, 700, 2, 31));
    }

    /** The y of the top solid block of the column (the ground, under any water). */
    public int terrainHeight(int x, int z) {
        double land = landness(x, z);
        double hills = octaves(x, z, 260, 4, 21);
        double detail = octaves(x, z, 48, 2, 41);
        double oceanFloor = 40 + 10 * octaves(x, z, 300, 2, 51);
        double ground = 66 + 18 * Math.max(0, hills) + 6 * hills + 3 * detail;
        if (hills > 0.4) ground += (hills - 0.4) * 140;
        double h = oceanFloor + (ground - oceanFloor) * land;
        double r = river(x, z);
        if (land > 0.5 && r < RIVER_WIDTH) {
            double t = r / RIVER_WIDTH;
            h = (SEA_LEVEL - 5) + (h - (SEA_LEVEL - 5)) * t * t;
        }
        return (int) Math.floor(h);
    }

    /** The biome of the column: ocean and river from the heights, then beach, hills, forest or plains. */
    public Holder<Biome> getBiomeAt(int x, int z) {
        return VanillaRegistries.BIOMES.getHolderOrThrow(biomeKey(x, z));
    }

    private net.minecraft.resources.ResourceKey<Biome> biomeKey(int x, int z) {
        int h = terrainHeight(x, z);
        double land = landness(x, z);
        if (land > 0.5 && river(x, z) < RIVER_WIDTH && h < SEA_LEVEL) return Biomes.RIVER;
        if (h < SEA_LEVEL - 1) return h < 45 ? Biomes.DEEP_OCEAN : Biomes.OCEAN;
        if (h <= SEA_LEVEL + 1) return Biomes.BEACH;
        if (h > 100) return Biomes.WINDSWEPT_HILLS;
        return octaves(x, z, 160, 2, 61) > 0.25 ? Biomes.FOREST : Biomes.PLAINS;
    }

    /** The generated block at (x, y, z) before structures. */
    public BlockState terrainBlock(int x, int y, int z, int height) {
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y > height) return y < SEA_LEVEL ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        boolean underwater = height < SEA_LEVEL - 1;
        if (y == height) {
            if (!underwater) return height <= SEA_LEVEL + 1 ? Blocks.SAND.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            return height >= SEA_LEVEL - 5 ? Blocks.SAND.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
        }
        if (y > height - 4) return underwater ? Blocks.SAND.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        return y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    // ---- look-ahead (no chunk loaded) ---------------------------------------------------------------------

    /** The first free y above the column's top block of the heightmap's kind (water counts for the surface kinds). */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int h = terrainHeight(x, z);
        boolean countsWater = type != Heightmap.Types.OCEAN_FLOOR && type != Heightmap.Types.OCEAN_FLOOR_WG;
        return (countsWater ? Math.max(h, SEA_LEVEL - 1) : h) + 1;
    }

    // ---- structures ---------------------------------------------------------------------------------------

    /** The structure started in the chunk (valid or INVALID_START), from the sets' placements and biomes. */
    public StructureStart getStructureStart(ChunkPos chunk) {
        return startCache.computeIfAbsent(chunk.toLong(), k -> {
            for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
                if (!set.value().placement().isStructureChunk(structureState, chunk.x, chunk.z)) continue;
                for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                    StructureStart start = entry.structure().value().generate(this, chunk);
                    if (start.isValid()) return start;
                }
            }
            return StructureStart.INVALID_START;
        });
    }

    /** The valid structure starts whose pieces reach into the chunk's columns. */
    public List<StructureStart> getStartsReaching(ChunkPos chunk) {
        List<StructureStart> out = new ArrayList<>();
        int minX = chunk.getMinBlockX(), minZ = chunk.getMinBlockZ();
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            StructurePlacement placement = set.value().placement();
            if (!(placement instanceof RandomSpreadStructurePlacement spread)) continue;
            java.util.Set<Long> seen = new java.util.HashSet<>();
            for (int dx = -STRUCTURE_REACH_CHUNKS; dx <= STRUCTURE_REACH_CHUNKS; dx += STRUCTURE_REACH_CHUNKS) {
                for (int dz = -STRUCTURE_REACH_CHUNKS; dz <= STRUCTURE_REACH_CHUNKS; dz += STRUCTURE_REACH_CHUNKS) {
                    ChunkPos candidate = spread.getPotentialStructureChunk(seed, chunk.x + dx, chunk.z + dz);
                    if (!seen.add(candidate.toLong())) continue;
                    StructureStart start = getStructureStart(candidate);
                    if (start.isValid() && start.getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15)) out.add(start);
                }
            }
        }
        return out;
    }

    // ---- chunk generation ---------------------------------------------------------------------------------

    /** Lays the terrain and the structure pieces reaching the chunk, records starts and references, primes heightmaps. */
    public void fillChunk(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                int h = terrainHeight(x, z);
                int top = Math.max(h, SEA_LEVEL - 1);
                for (int y = MIN_Y; y <= top; y++) chunk.setBlockState(p.set(x, y, z), terrainBlock(x, y, z, h), false);
            }
        }
        StructureStart own = getStructureStart(pos);
        if (own.isValid()) chunk.setStartForStructure(own.getStructure(), own);
        for (StructureStart start : getStartsReaching(pos)) {
            chunk.addReferenceForStructure(start.getStructure(), start.getChunkPos().toLong());
            start.getPieces().forEach(piece -> piece.placeInChunk(chunk));
        }
        chunk.finishGeneration();
    }
}
