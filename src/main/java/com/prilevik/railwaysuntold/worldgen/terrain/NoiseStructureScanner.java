package com.prilevik.railwaysuntold.worldgen.terrain;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityFootprint;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityGridSource;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityStationLocator;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.LostCitiesMode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.slf4j.Logger;

/**
 * Predicts where structures will start, from the world seed and each structure set's
 * random-spread placement, without loading chunks: one candidate chunk per placement region,
 * kept when the placement accepts it (the structure state checks the biome from the noise).
 */
public final class NoiseStructureScanner {
    private static final Logger LOGGER = LogUtils.getLogger();

    private NoiseStructureScanner() {}

    /**
     * A predicted structure. {@code structureSetName} is the set's id path ("villages",
     * "pillager_outposts"...), or the special names the cost field knows ("lostcity",
     * "lostcity_street", "avoidance_zone:&lt;radius&gt;"). A null footprint means only the
     * approximate centre is known.
     */
    public record PredictedStructure(String structureSetName, ChunkPos chunkPos,
                                     @Nullable List<BoundingBox> footprint, BlockPos approximateCenter,
                                     boolean isVillage) {}

    /** Predictions whose start chunk lies in the block rectangle [minX..maxX] x [minZ..maxZ]. */
    public static List<PredictedStructure> scanArea(ServerLevel level, NoiseTerrainSampler sampler,
                                                    int minX, int minZ, int maxX, int maxZ) {
        List<PredictedStructure> out = new ArrayList<>();
        long seed = level.getSeed();
        ChunkGeneratorStructureState structureState = level.getChunkSource().getGeneratorState();
        int minCx = minX >> 4, maxCx = maxX >> 4, minCz = minZ >> 4, maxCz = maxZ >> 4;
        for (Holder.Reference<StructureSet> set :
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).listElements().toList()) {
            if (!(set.value().placement() instanceof RandomSpreadStructurePlacement spread)) continue;
            String name = set.key().location().getPath();
            int spacing = Math.max(1, spread.spacing());
            for (int rx = Math.floorDiv(minCx, spacing); rx <= Math.floorDiv(maxCx, spacing); rx++) {
                for (int rz = Math.floorDiv(minCz, spacing); rz <= Math.floorDiv(maxCz, spacing); rz++) {
                    ChunkPos chunk = spread.getPotentialStructureChunk(seed, rx * spacing, rz * spacing);
                    if (chunk.x < minCx || chunk.x > maxCx || chunk.z < minCz || chunk.z > maxCz) continue;
                    if (!spread.isStructureChunk(structureState, chunk.x, chunk.z)) continue;
                    int cx = chunk.getMiddleBlockX();
                    int cz = chunk.getMiddleBlockZ();
                    out.add(new PredictedStructure(name, chunk, null,
                        new BlockPos(cx, sampler.getBaseHeight(cx, cz), cz), name.contains("village")));
                }
            }
        }
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        if (grid != null) {
            // Lost Cities mode: each city centred in the area, its buildings and its streets.
            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    if (!grid.isCityCenter(cx, cz)) continue;
                    CityFootprint.CityBody city = CityFootprint.resolve(grid, cx, cz, grid.surfaceY(cx, cz));
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    out.add(new PredictedStructure(CityStationLocator.CITY_TARGET_TYPE, chunk,
                        city.layout().buildings(), city.layout().center(), true));
                    out.add(new PredictedStructure(CityStationLocator.CITY_STREET_TYPE, chunk,
                        city.streets(), city.layout().center(), true));
                }
            }
        }
        LOGGER.debug("[NOISE-STRUCTURES] {} predicted structure(s) in [{},{}]..[{},{}]",
            out.size(), minX, minZ, maxX, maxZ);
        return out;
    }
}
