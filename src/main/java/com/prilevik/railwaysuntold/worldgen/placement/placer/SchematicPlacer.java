/*
 * Stamps a loaded, validated structure into the world in line with a track line. place() derives
 * the rotation that turns the structure's validated run direction (EAST or SOUTH) into the
 * requested heading, and toWorld maps local positions so the local track start lands on
 * trackStart, which also fixes the track end. When asked, it lays the run through the track
 * backend and stops before setting any structure block if that fails. It then writes every
 * non-air, non-track block, restores block-entity data, grows a footprint box and measures how far
 * the building reaches to either side of the track, which decides where a backend-placed station
 * block goes when the structure brings none.
 */
package com.prilevik.railwaysuntold.worldgen.placement.placer;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.backend.StationPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Places a validated station structure by the track: the structure is turned and moved so its track
 * run lies on the line from {@code trackStart} along {@code trackDirection}, its blocks (all but the
 * track markers) are set, the track over the run is laid through the active backend when asked, and the
 * station block is pointed at the track (the structure's own station block, or one the backend places
 * on the side away from the structure's building).
 */
public final class SchematicPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SchematicPlacer() {}

    /** Where a station went: its station block, its track run (start to end along trackDirection). */
    public static class SchematicPlacementResult {
        /**
         * True once the structure's blocks were placed, even when the station block could not be
         * set up.
         */
        public final boolean success;
        /**
         * The configured station block when one was set up, otherwise the middle block of the
         * track run.
         */
        public final BlockPos stationPosition;
        public final BlockPos trackStart;
        public final BlockPos trackEnd;
        public final Direction trackDirection;
        @Nullable public final String stationName;
        /**
         * Box around every block the structure placed; null on failure.
         */
        @Nullable public final BoundingBox footprint;

        public SchematicPlacementResult(boolean success, BlockPos stationPosition, BlockPos trackStart,
                                        BlockPos trackEnd, Direction trackDirection, @Nullable String stationName,
                                        @Nullable BoundingBox footprint) {
            this.success = success;
            this.stationPosition = stationPosition;
            this.trackStart = trackStart;
            this.trackEnd = trackEnd;
            this.trackDirection = trackDirection;
            this.stationName = stationName;
            this.footprint = footprint;
        }
    }

    /**
     * Places the structure with its track run starting at {@code trackStart} and running along
     * {@code trackDirection}. With {@code layTrack} false the track over the run must already be there.
     */
    public static SchematicPlacementResult placeStation(ServerLevel level, NbtSchematicLoader.LoadedSchematic schematic,
                                                        SchematicValidator.SchematicValidationResult validation,
                                                        BlockPos trackStart, Direction trackDirection,
                                                        boolean layTrack) {
        // Only station placement may lay track and sets up a station block.
        return place(level, schematic, validation, trackStart, trackDirection, layTrack, true);
    }

    /** Places an event structure beside track already laid over its run; no station block is set up. */
    public static SchematicPlacementResult placeEvent(ServerLevel level, NbtSchematicLoader.LoadedSchematic schematic,
                                                      SchematicValidator.SchematicValidationResult validation,
                                                      BlockPos trackStart, Direction trackDirection) {
        // Events never lay track and never get a station block.
        return place(level, schematic, validation, trackStart, trackDirection, false, false);
    }

    private static SchematicPlacementResult place(ServerLevel level, NbtSchematicLoader.LoadedSchematic schematic,
                                                  SchematicValidator.SchematicValidationResult validation,
                                                  BlockPos trackStart, Direction trackDirection,
                                                  boolean layTrack, boolean withStation) {
        // A vertical heading has no horizontal rotation that matches the structure's run, so it
        // fails like an invalid structure, with every position in the result set to trackStart.
        if (!validation.valid || trackDirection.getAxis().isVertical()) {
            return new SchematicPlacementResult(false, trackStart, trackStart, trackStart, trackDirection, null, null);
        }
        // Lengths survive the mapping: a local run from (1,0,5) to (9,0,5) going EAST, placed
        // heading NORTH, uses COUNTERCLOCKWISE_90, so the offset (8,0,0) becomes (0,0,-8) and
        // trackEnd lies 8 blocks north of trackStart.
        Rotation rotation = rotationBetween(validation.trackDirection, trackDirection);
        BlockPos trackEnd = toWorld(validation.trackEnd, validation, trackStart, rotation);

        if (layTrack) {
            StraightPlacementResult track = TrackBackends.placeStationStraight(level, trackStart, trackEnd, trackDirection);
            // This returns before any structure block is set.
            if (track == null || !track.success) {
                LOGGER.warn("[STATION-SCHEMATIC] Could not lay the station track {} -> {}",
                        trackStart.toShortString(), trackEnd.toShortString());
                return new SchematicPlacementResult(false, trackStart, trackStart, trackEnd, trackDirection, null, null);
            }
        }

        // Blocks, and the building's extent across the track (signed toward south/east)
        Direction positiveSide = trackDirection.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        // Sentinels: perpMin stays MAX_VALUE when no block other than air, track or the station
        // block was placed, which the station call below checks.
        int perpMin = Integer.MAX_VALUE;
        int perpMax = Integer.MIN_VALUE;
        BlockPos stationBlock = null;
        BoundingBox footprint = null;
        Map<BlockPos, CompoundTag> blockEntities = schematic.getBlockEntities();
        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    BlockState state = schematic.getBlock(x, y, z);
                    // Track blocks are skipped because the run is laid, or already exists, through
                    // the backend rather than copied from the template.
                    if (state.isAir() || SchematicValidator.isTrack(state)) continue;
                    BlockPos local = new BlockPos(x, y, z);
                    BlockPos world = toWorld(local, validation, trackStart, rotation);
                    // Flag 3 updates neighbours and sends the change to clients, and the state is
                    // turned by the same Rotation so its facing follows the structure.
                    level.setBlock(world, state.rotate(rotation), 3);
                    CompoundTag data = blockEntities.get(local);
                    BlockEntity blockEntity = level.getBlockEntity(world);
                    if (data != null && blockEntity != null) {
                        // The tag is copied so the schematic's shared map stays unchanged, and any
                        // stored coordinates are replaced by the world position before loading.
                        CompoundTag tag = data.copy();
                        tag.putInt("x", world.getX());
                        tag.putInt("y", world.getY());
                        tag.putInt("z", world.getZ());
                        blockEntity.load(tag);
                    }
                    // The footprint covers every placed block, the station block included, because
                    // this runs before the station check below skips the side measurement.
                    footprint = footprint == null ? new BoundingBox(world) : encapsulate(footprint, world);
                    // The station block is recorded rather than measured; if the structure holds
                    // several, the last one in scan order wins.
                    if (TrackBackends.stations().isStationBlock(state)) {
                        stationBlock = world;
                        continue;
                    }
                    // Signed distance across the track from trackStart toward positiveSide: for a
                    // track along X, positiveSide is SOUTH and perp is world.z - trackStart.z.
                    int perp = (positiveSide.getAxis() == Direction.Axis.X
                            ? world.getX() - trackStart.getX() : world.getZ() - trackStart.getZ());
                    perpMin = Math.min(perpMin, perp);
                    perpMax = Math.max(perpMax, perp);
                }
            }
        }

        // Integer half of the run: a 9-block run (ends 8 apart) puts the middle 4 steps from
        // trackStart.
        BlockPos middle = trackStart.relative(trackDirection, trackStart.distManhattan(trackEnd) / 2);
        // True when the track heads toward +X or +Z; passed to the station backend together with
        // the heading.
        boolean positive = trackDirection.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        StationPlacementResult station = null;
        if (withStation && TrackBackends.stations().isAvailable()) {
            // A structure with its own station block keeps it and has it pointed at the run block
            // beside it. Otherwise the backend places one opposite the building from its side
            // extent: blocks at perp -5 to -2 give offset -5 and width 4, and a structure with
            // nothing measured passes 0 and 0.
            station = stationBlock != null
                    ? TrackBackends.stations().configureExistingStation(level, stationBlock,
                            nearestOnRun(stationBlock, trackStart, trackEnd, trackDirection), positive, null)
                    : TrackBackends.stations().placeStationOppositeBuilding(level, middle, trackDirection,
                            perpMin == Integer.MAX_VALUE ? 0 : perpMin,
                            perpMin == Integer.MAX_VALUE ? 0 : perpMax - perpMin + 1, positive, null);
            // A failed station setup is only logged, and the placement still reports success.
            if (!station.success) {
                LOGGER.warn("[STATION-SCHEMATIC] Station block not set up: {}", station.failureReason);
            }
        }
        boolean placedStation = station != null && station.success;
        LOGGER.info("[STATION-SCHEMATIC] Placed {} along {} from {} to {}{}", schematic.getName(), trackDirection,
                trackStart.toShortString(), trackEnd.toShortString(),
                placedStation ? " (station '" + station.stationName + "')" : "");
        // stationPosition falls back to middle when no station was set up.
        return new SchematicPlacementResult(true, placedStation ? station.stationPosition : middle, trackStart,
                trackEnd, trackDirection, placedStation ? station.stationName : null, footprint);
    }

    /** The world position of a structure-local position, the local track start going to {@code trackStart}. */
    private static BlockPos toWorld(BlockPos local, SchematicValidator.SchematicValidationResult validation,
                                    BlockPos trackStart, Rotation rotation) {
        // Offset from the structure's own track start, so the rotation turns the structure about
        // that block.
        BlockPos offset = local.subtract(validation.trackStart);
        BlockPos turned = switch (rotation) {
            // Quarter turn about Y where (x, z) becomes (-z, x): a local offset two blocks east
            // ends up two blocks south.
            case CLOCKWISE_90 -> new BlockPos(-offset.getZ(), offset.getY(), offset.getX());
            case CLOCKWISE_180 -> new BlockPos(-offset.getX(), offset.getY(), -offset.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(offset.getZ(), offset.getY(), -offset.getX());
            default -> offset;
        };
        return trackStart.offset(turned.getX(), turned.getY(), turned.getZ());
    }

    private static Rotation rotationBetween(Direction from, Direction to) {
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(from) == to) return rotation;
        }
        // Reached only when no quarter turn maps from onto to, which does not happen for two
        // horizontal directions.
        return Rotation.NONE;
    }

    private static BoundingBox encapsulate(BoundingBox box, BlockPos pos) {
        // Grows the box to include pos by taking the minimum and maximum on each axis.
        return new BoundingBox(Math.min(box.minX(), pos.getX()), Math.min(box.minY(), pos.getY()),
                Math.min(box.minZ(), pos.getZ()), Math.max(box.maxX(), pos.getX()),
                Math.max(box.maxY(), pos.getY()), Math.max(box.maxZ(), pos.getZ()));
    }

    /** The track block of the run level with and beside {@code pos}. */
    private static BlockPos nearestOnRun(BlockPos pos, BlockPos start, BlockPos end, Direction direction) {
        // along counts blocks from start on the run's axis, multiplying by the axis step turns
        // that into steps along direction, and the clamp keeps the result on the run. Example:
        // heading WEST with start x=100 and pos x=96 gives along -4 and 4 steps, so the result
        // sits at x=96 at the start's height.
        int along = direction.getAxis() == Direction.Axis.X ? pos.getX() - start.getX() : pos.getZ() - start.getZ();
        int steps = Math.max(0, Math.min(start.distManhattan(end), along * direction.getAxisDirection().getStep()));
        return start.relative(direction, steps);
    }
}
