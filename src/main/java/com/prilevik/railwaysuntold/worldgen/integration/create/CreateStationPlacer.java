package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.prilevik.railwaysuntold.worldgen.backend.StationPlacementResult;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.namegen.StationNameGenerator;
import com.prilevik.railwaysuntold.worldgen.village.util.NaturalBlockClassifier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Places and configures Create station blocks ({@code create:track_station}) beside generated
 * track: the station targets a track block (Create's {@code TargetTrack}, relative to the station,
 * with the {@code TargetDirection} along the track) and gets a generated name once it is on the
 * graph.
 */
public final class CreateStationPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** The name Create gives a station until it is named. */
    private static final String DEFAULT_NAME = "Track Station";

    private CreateStationPlacer() {}

    private static Block stationBlock() {
        return CreateBlockLoader.loadBlock("track_station");
    }

    public static boolean isAvailable() {
        return stationBlock() instanceof StationBlock;
    }

    public static boolean isStationBlock(BlockState state) {
        return state.getBlock() instanceof StationBlock;
    }

    /**
     * Puts a station block right beside the track at {@code trackPos}, on the side away from the
     * station building. The building spans {@code buildingPerpSize} blocks across the track from
     * {@code schematicPerpOffset}, counted toward south (track along X) or east (track along Z).
     * Natural ground in that cell is replaced; a built block or track there refuses the station.
     */
    public static StationPlacementResult placeStationOppositeBuilding(ServerLevel level, BlockPos trackPos,
                                                                      Direction trackDirection, int schematicPerpOffset,
                                                                      int buildingPerpSize, boolean trackTowardSouthOrEast,
                                                                      @Nullable String stationName) {
        if (!isAvailable()) return StationPlacementResult.failure("Create station block not registered");
        if (!CreateTrackUtil.isTrackBlock(level.getBlockState(trackPos))) {
            return StationPlacementResult.failure("No track at " + trackPos.toShortString());
        }
        Direction positive = trackDirection.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        double buildingCentre = schematicPerpOffset + (buildingPerpSize - 1) / 2.0;
        Direction side = buildingCentre >= 0 ? positive.getOpposite() : positive;
        BlockPos stationPos = trackPos.relative(side);
        BlockState existing = level.getBlockState(stationPos);
        if (!isStationBlock(existing)) {
            // Ground gives way (a station run is level, the land beside it may rise); built blocks and track don't.
            boolean ground = NaturalBlockClassifier.isNaturalBlock(existing, existing.getBlock())
                    && !CreateTrackUtil.isGirderBlock(existing);
            if ((!existing.isAir() && !existing.canBeReplaced() && !ground) || CreateTrackUtil.isTrackBlock(existing)) {
                return StationPlacementResult.failure("Station cell " + stationPos.toShortString() + " is occupied");
            }
            level.setBlock(stationPos, stationBlock().defaultBlockState(), 3);
        }
        return configureExistingStation(level, stationPos, trackPos, trackTowardSouthOrEast, stationName);
    }

    /**
     * Points the station at {@code stationPos} to the track at {@code trackPos}, facing along the
     * track toward south/east or north/west, and names it (generated when no name is given).
     */
    public static StationPlacementResult configureExistingStation(ServerLevel level, BlockPos stationPos, BlockPos trackPos,
                                                                  boolean trackTowardSouthOrEast,
                                                                  @Nullable String stationName) {
        if (!(level.getBlockEntity(stationPos) instanceof StationBlockEntity station)) {
            return StationPlacementResult.failure("No station at " + stationPos.toShortString());
        }
        CompoundTag tag = station.saveWithoutMetadata();
        tag.put("TargetTrack", NbtUtils.writeBlockPos(trackPos.subtract(stationPos)));
        tag.putBoolean("TargetDirection", trackTowardSouthOrEast);
        station.load(tag);
        station.setChanged();
        String name = stationName != null && !stationName.isBlank() ? stationName : generateStationName(level, stationPos);
        CreateSegmentFinalizer.finalizeStationName(level, stationPos, name);
        LOGGER.debug("[STATION] Station at {} targets track {} as '{}'", stationPos, trackPos, name);
        return StationPlacementResult.success(stationPos, name);
    }

    public static String generateStationName(ServerLevel level, BlockPos stationPos) {
        return StationNameGenerator.get(level).generateName(level, stationPos, RandomSource.create(stationPos.asLong()));
    }

    /** Gives a station that still has Create's default name a generated one. */
    public static void renameIfDefault(ServerLevel level, BlockPos stationPos) {
        if (!(level.getBlockEntity(stationPos) instanceof StationBlockEntity station)) return;
        GlobalStation global = station.getStation();
        if (global == null) {
            CreateSegmentFinalizer.finalizeStationName(level, stationPos, generateStationName(level, stationPos));
        } else if (global.name == null || global.name.isBlank() || global.name.equals(DEFAULT_NAME)) {
            station.updateName(generateStationName(level, stationPos));
        }
    }
}
