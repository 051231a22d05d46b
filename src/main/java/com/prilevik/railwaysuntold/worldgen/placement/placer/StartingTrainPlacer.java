package com.prilevik.railwaysuntold.worldgen.placement.placer;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.datapack.SelectedStation;
import com.prilevik.railwaysuntold.datapack.StationDefinitionLoader;
import com.prilevik.railwaysuntold.datapack.TrainDefinitionLoader;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.head.ExpansionHeadManager;
import com.prilevik.railwaysuntold.worldgen.placement.BootstrapCustomizer;
import com.prilevik.railwaysuntold.worldgen.train.TrackGraphReadyListener;
import com.prilevik.railwaysuntold.worldgen.train.TrainValidationData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

/**
 * Starts a network where a Track Generator (or Track Location Connector) stood: lays the starting track
 * {@link ExpansionHeadManager#STARTING_TRACK_HALF_LENGTH} blocks either side of it along the track axis
 * (the starting heads leave from its ends), puts the starting station on it, centred, and queues the
 * starting train onto it (Create backend only; it is spawned once the track graph is ready). The station
 * and train are the custom ones from the config folder when configured and valid, else datapack
 * definitions. A {@link BootstrapCustomizer} may adjust each step.
 */
public final class StartingTrainPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final BootstrapCustomizer customizer = new BootstrapCustomizer() {};

    private StartingTrainPlacer() {}

    public static void placeInitialTrack(ServerLevel level, BlockPos pos, Direction direction) {
        Direction dir = customizer.adjustInitialTrackDirection(level, direction);
        BlockPos centre = customizer.adjustInitialTrackPos(level, pos);
        int half = ExpansionHeadManager.STARTING_TRACK_HALF_LENGTH;
        BlockPos start = centre.relative(dir.getOpposite(), half);
        BlockPos end = centre.relative(dir, half);

        // The player stands here: the chunks of the starting track (and its station) are loaded now.
        int reach = half + SchematicValidator.MAX_HORIZONTAL_SIZE;
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding negatives down.
        // The reach adds the largest schematic width so the station's chunks load too.
        for (int cx = (centre.getX() - reach) >> 4; cx <= (centre.getX() + reach) >> 4; cx++) {
            for (int cz = (centre.getZ() - reach) >> 4; cz <= (centre.getZ() + reach) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        StraightPlacementResult track = TrackBackends.placeBootstrapStraight(level, start, end, dir);
        if (track == null || !track.success) {
            LOGGER.warn("[STARTING-TRAIN] Could not lay the starting track {} -> {}", start.toShortString(),
                    end.toShortString());
            return;
        }
        LOGGER.info("[STARTING-TRAIN] Starting track laid {} -> {}", start.toShortString(), end.toShortString());

        // Seeded from the position and the world seed, so the same spot in the same world gives
        // the same random sequence. The station and train draws share it, station first.
        RandomSource random = RandomSource.create(centre.asLong() ^ level.getSeed());
        SelectedStation station = StationDefinitionLoader.INSTANCE.selectStation(random);
        if (station != null) {
            // Backs off half the station's track length so the station is centred: a length of 12
            // starts 6 blocks behind the centre.
            BlockPos stationStart = centre.relative(dir.getOpposite(), station.trackLength() / 2);
            SchematicPlacer.placeStation(level, station.schematic(), station.validation(), stationStart, dir, false);
        } else {
            LOGGER.info("[STARTING-TRAIN] No station definition loaded; starting track without a station");
        }

        if (customizer.overrideSpawnHandling(level, centre)) return;
        if (!"create".equals(TrackBackends.active().id())) {
            LOGGER.info("[STARTING-TRAIN] Backend {} has no Create trains; no starting train", TrackBackends.active().id());
            return;
        }
        TrainValidationData.ValidationResult train = TrainDefinitionLoader.INSTANCE.selectTrain(random);
        if (train == null) {
            LOGGER.info("[STARTING-TRAIN] No train definition loaded; no starting train");
            return;
        }
        int length = train.trackLength();
        int offset = customizer.adjustStartingTrainOffset(level, (length - 1) / 2, dir, length, station);
        // Keeps the train on the starting track. The train runs back length - 1 blocks from the
        // offset, so its front may not pass +half and its rear may not pass -half. The default
        // (length - 1) / 2 centres it: length 9 gives 4, covering -4 to 4.
        offset = Math.max(length - 1 - half, Math.min(half, offset));
        TrackGraphReadyListener.spawnWhenReady(level, centre.relative(dir, offset), dir, train);
    }
}
