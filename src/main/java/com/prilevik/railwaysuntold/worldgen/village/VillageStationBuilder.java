/*
 * Lays a station run, puts a station structure or a fallback station block beside it, and records
 * the result in the village saved data and the rail network. Callers can use stationLength to
 * learn how long the run at a position will be, and placeStation to build it; both seed the
 * station selection from the same position and world seed. placeStation returns a failure as soon
 * as the straight cannot be laid. Once the track is down it always calls register, even when the
 * structure placement failed. register widens the footprint box to cover the structure, protects
 * the track blocks, and records a served village in the saved data and the network.
 */
package com.prilevik.railwaysuntold.worldgen.village;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.datapack.SelectedStation;
import com.prilevik.railwaysuntold.datapack.StationDefinitionLoader;
import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.namegen.StationNameGenerator;
import com.prilevik.railwaysuntold.worldgen.network.RailNetwork;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Builds a village station on its runway: lays the station straight from the entry point (the
 * station position) along the track direction, places the station structure picked from the
 * station definitions by the track ({@link SchematicPlacer}; without one, just a station block
 * through the active track backend), names it, and registers the footprint (legacy station tracker
 * and network graph), the protected platform blocks and the serviced village.
 */
public final class VillageStationBuilder {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Length of the station straight when no station structure is loaded, in blocks. */
    public static final int STATION_LENGTH = 24;
    /** Half width of the registered footprint across the track. */
    public static final int FOOTPRINT_HALF_WIDTH = 4;
    private static final int FOOTPRINT_HEIGHT = 6;
    /** Station block offset from the track, and the width of the building it faces away from. */
    private static final int STATION_PERP_OFFSET = 2;
    private static final int STATION_PERP_SIZE = 5;
    /** How far from the station a village it serves may lie. */
    private static final int SERVED_VILLAGE_RADIUS = 256;

    private VillageStationBuilder() {}

    /**
     * Outcome of placeStation; on failure the entry and exit points are null, so check success
     * before reading them.
     */
    public static class StationPlacementResult {
        public final boolean success;
        public final BlockPos stationPosition;
        public final BlockPos trackEntryPoint;
        public final BlockPos trackExitPoint;
        public final Direction trackDirection;

        StationPlacementResult(boolean success, BlockPos stationPosition, BlockPos trackEntryPoint,
                               BlockPos trackExitPoint, Direction trackDirection) {
            this.success = success;
            this.stationPosition = stationPosition;
            this.trackEntryPoint = trackEntryPoint;
            this.trackExitPoint = trackExitPoint;
            this.trackDirection = trackDirection;
        }

        /**
         * Keeps the requested position and direction so the caller can still log or retry them.
         */
        static StationPlacementResult failure(BlockPos stationPosition, Direction trackDirection) {
            return new StationPlacementResult(false, stationPosition, null, null, trackDirection);
        }
    }

    /** The station structure used at this position (deterministic, so evaluation and placement agree), or null. */
    @Nullable
    private static SelectedStation stationAt(ServerLevel level, BlockPos stationPos) {
        // The seed depends only on the block position and the world seed, so repeated calls for
        // one position feed selectStation identical random sequences.
        return StationDefinitionLoader.INSTANCE.selectStation(RandomSource.create(stationPos.asLong() ^ level.getSeed()));
    }

    /** Length of the station run placed at this position, in blocks. */
    public static int stationLength(ServerLevel level, BlockPos stationPos) {
        SelectedStation station = stationAt(level, stationPos);
        // A definition with a track length of zero or less falls back to the default 24 blocks.
        return station != null && station.trackLength() > 0 ? station.trackLength() : STATION_LENGTH;
    }

    /**
     * headStart is only used in the log message below; the entry is the station position itself.
     */
    public static StationPlacementResult placeStation(ServerLevel level, BlockPos stationPos, Direction trackDir,
                                                      BlockPos headStart) {
        SelectedStation station = stationAt(level, stationPos);
        BlockPos entry = stationPos;
        // Example: station at (0,64,0) facing EAST with a 24-block run gives the exit (24,64,0).
        BlockPos exit = stationPos.relative(trackDir, stationLength(level, stationPos));

        // The track is laid first; if it fails, nothing else is placed or registered for this
        // station.
        StraightPlacementResult track = TrackBackends.placeStationStraight(level, entry, exit, trackDir);
        if (track == null || !track.success) {
            LOGGER.warn("[STATION-BUILD] Could not lay the station straight {} -> {}", entry.toShortString(), exit.toShortString());
            return StationPlacementResult.failure(stationPos, trackDir);
        }

        // The midpoint along the run, e.g. 24 / 2 = 12 gives (12,64,0); a placed structure
        // replaces it with its own station position.
        BlockPos middle = stationPos.relative(trackDir, entry.distManhattan(exit) / 2);
        String name = null;
        BoundingBox footprint = null;
        if (station != null) {
            SchematicPlacer.SchematicPlacementResult placed =
                SchematicPlacer.placeStation(level, station.schematic(), station.validation(), entry, trackDir, false);
            if (placed.success) {
                name = placed.stationName;
                footprint = placed.footprint;
                middle = placed.stationPosition;
            } else {
                LOGGER.warn("[STATION-BUILD] Station structure {} could not be placed at {}", station.id(), entry.toShortString());
            }
        }
        // Reached when there is no definition, its placement failed, or the placer gave no name;
        // the name is seeded by the midpoint so it does not vary between runs at the same spot.
        if (name == null) {
            name = StationNameGenerator.get(level).generateName(level, middle, RandomSource.create(middle.asLong()));
            // The fallback station block is placed only when no definition was selected; a
            // definition that failed to place leaves no building.
            if (station == null && TrackBackends.stations().isAvailable()) {
                // True for EAST and SOUTH (step +1) and false for NORTH and WEST (step -1).
                boolean positive = trackDir.getStepX() + trackDir.getStepZ() > 0;
                TrackBackends.stations().placeStationOppositeBuilding(level, middle, trackDir,
                    STATION_PERP_OFFSET, STATION_PERP_SIZE, positive, name);
            }
        }

        // Registration runs even when the structure failed to place, in which case footprint is
        // null and only the track box is registered.
        register(level, entry, exit, trackDir, middle, name, footprint);
        LOGGER.info("[STATION-BUILD] Station '{}' placed {} -> {} (head from {})", name,
            entry.toShortString(), exit.toShortString(), headStart.toShortString());
        return new StationPlacementResult(true, stationPos, entry, exit, trackDir);
    }

    private static void register(ServerLevel level, BlockPos entry, BlockPos exit, Direction trackDir,
                                 BlockPos middle, String name, @Nullable BoundingBox structure) {
        // The box spans FOOTPRINT_HALF_WIDTH blocks on each side of the track, from one block
        // below it to FOOTPRINT_HEIGHT above. Example: entry (0,64,0), exit (24,64,0) facing EAST
        // (clockwise side SOUTH) gives a = (0,63,4), b = (24,70,-4), so min (0,63,-4) and max
        // (24,70,4).
        Direction side = trackDir.getClockWise();
        BlockPos a = entry.relative(side, FOOTPRINT_HALF_WIDTH).below();
        BlockPos b = exit.relative(side.getOpposite(), FOOTPRINT_HALF_WIDTH).above(FOOTPRINT_HEIGHT);
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        // The structure box is merged with the track box, so the registered footprint covers both.
        if (structure != null) {
            min = new BlockPos(Math.min(min.getX(), structure.minX()), Math.min(min.getY(), structure.minY()), Math.min(min.getZ(), structure.minZ()));
            max = new BlockPos(Math.max(max.getX(), structure.maxX()), Math.max(max.getY(), structure.maxY()), Math.max(max.getZ(), structure.maxZ()));
        }

        VillageTargetingSavedData data = VillageTargetingSavedData.get(level);
        data.getStationTracker().registerStation(min, max);
        int length = entry.distManhattan(exit);
        // Inclusive at both ends, so a 24-block run protects 25 track positions from entry to
        // exit.
        for (int i = 0; i <= length; i++) {
            data.getStationBlockProtection().protect(entry.relative(trackDir, i));
        }

        VillageInfo served = findServedVillage(level, middle, data);
        if (served != null) {
            PredictedVillageLayout layout = VillageLayoutPredictor.predict(level, new ChunkPos(served.center));
            // Without a predicted layout, the bounds are the village center chunk plus two chunks
            // on each side along both axes, e.g. center x 100 is chunk 6, giving chunks 4 to 8.
            ChunkBounds bounds = layout != null ? layout.chunkBounds()
                : new ChunkBounds((served.center.getX() >> 4) - 2, (served.center.getX() >> 4) + 2,
                    (served.center.getZ() >> 4) - 2, (served.center.getZ() >> 4) + 2);
            data.getServicedBoundsTracker().registerServicedVillage(served.villageId, served.center, bounds);
        }
        // The trackers were changed in place, so the data must be flagged to be written on the
        // next save.
        data.setDirty();

        RailNetwork network = RailNetwork.get(level);
        // The network gets the same box as the legacy tracker, plus the served village id when one
        // was found.
        network.registerStation(min, max, Optional.ofNullable(served).map(v -> v.villageId));
        network.nameStation(middle, name);
    }

    /** The nearest village reserved for a station (STATION_PLACED) whose station is not registered yet. */
    @Nullable
    private static VillageInfo findServedVillage(ServerLevel level, BlockPos stationPos, VillageTargetingSavedData data) {
        // Returns the first village in the locator's list that passes both checks.
        RailNetwork network = RailNetwork.get(level);
        for (VillageInfo village : VillageLocator.findVillagesInRadius(level, stationPos, SERVED_VILLAGE_RADIUS)) {
            UUID id = village.villageId;
            // The network must report the village as built, and no serviced village may be
            // registered at its center chunk. Once register records a village there, later
            // stations skip it.
            if (network.isVillageBuilt(id) && data.getServicedBoundsTracker().getServicedVillageAt(
                    village.center.getX() >> 4, village.center.getZ() >> 4) == null) {
                return village;
            }
        }
        return null;
    }
}
