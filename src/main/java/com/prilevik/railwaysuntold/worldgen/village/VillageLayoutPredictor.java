package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityFootprint;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityGridSource;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.LostCitiesMode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Predicts a village's footprint before its chunks exist: the generator lays out the village's
 * pieces for its start chunk (structure starts only, no blocks), and their boxes give the layout.
 * A Lost Cities city center gets its footprint from {@link CityFootprint}.
 */
public final class VillageLayoutPredictor {

    private VillageLayoutPredictor() {}

    /** The layout of the village starting in {@code villageChunk}, or null when no village starts there. */
    @Nullable
    public static PredictedVillageLayout predict(ServerLevel level, ChunkPos villageChunk) {
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        if (grid != null && grid.isCityCenter(villageChunk.x, villageChunk.z)) {
            return CityFootprint.resolve(grid, villageChunk.x, villageChunk.z,
                grid.surfaceY(villageChunk.x, villageChunk.z)).layout();
        }
        StructureStart start = VillageLocator.villageStartAt(level, villageChunk);
        if (start == null) {
            return null;
        }
        List<BoundingBox> buildings = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            buildings.add(piece.getBoundingBox());
        }
        return PredictedVillageLayout.create(villageChunk, start.getBoundingBox(), buildings);
    }
}
