package com.prilevik.railwaysuntold.worldgen.placement.placer;

import com.simibubi.create.content.trains.track.ITrackBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Checks a station or event structure before it is placed by the track: it must fit the size limits
 * and hold one straight run of track (along X or Z, on one level, unbroken). That run is where the
 * structure meets the generated line: {@link SchematicPlacer} lines it up with the track and lays the
 * track over it through the active backend.
 */
public final class SchematicValidator {

    /** Largest horizontal size of a structure, in blocks. */
    public static final int MAX_HORIZONTAL_SIZE = 48;
    /** Largest height of a structure, in blocks. */
    public static final int MAX_HEIGHT = 32;
    /** Shortest track run a structure may hold. */
    public static final int MIN_TRACK_LENGTH = 3;
    /** Longest track run: the starting track's length (two heads 16 blocks either side of the generator). */
    public static final int MAX_TRACK_LENGTH = 33;

    private SchematicValidator() {}

    /** The outcome: valid with the track run (local positions, first to last along {@code trackDirection}). */
    public static class SchematicValidationResult {
        public final boolean valid;
        @Nullable public final String errorMessage;
        @Nullable public final BlockPos trackStart;
        @Nullable public final BlockPos trackEnd;
        /** EAST or SOUTH: the way the run goes from trackStart to trackEnd. */
        @Nullable public final Direction trackDirection;

        private SchematicValidationResult(boolean valid, @Nullable String errorMessage, @Nullable BlockPos trackStart,
                                          @Nullable BlockPos trackEnd, @Nullable Direction trackDirection) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.trackStart = trackStart;
            this.trackEnd = trackEnd;
            this.trackDirection = trackDirection;
        }

        static SchematicValidationResult failure(String errorMessage) {
            return new SchematicValidationResult(false, errorMessage, null, null, null);
        }

        /** Blocks of track in the run. */
        public int trackLength() {
            return valid ? trackStart.distManhattan(trackEnd) + 1 : 0;
        }
    }

    public static SchematicValidationResult validate(NbtSchematicLoader.LoadedSchematic schematic) {
        if (schematic.getWidth() > MAX_HORIZONTAL_SIZE || schematic.getLength() > MAX_HORIZONTAL_SIZE
                || schematic.getHeight() > MAX_HEIGHT) {
            return SchematicValidationResult.failure("Structure is " + schematic.getWidth() + "x"
                    + schematic.getHeight() + "x" + schematic.getLength() + ", larger than "
                    + MAX_HORIZONTAL_SIZE + "x" + MAX_HEIGHT + "x" + MAX_HORIZONTAL_SIZE);
        }
        BlockPos min = null;
        BlockPos max = null;
        int count = 0;
        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isTrack(schematic.getBlock(x, y, z))) continue;
                    count++;
                    min = min == null ? new BlockPos(x, y, z)
                            : new BlockPos(Math.min(min.getX(), x), Math.min(min.getY(), y), Math.min(min.getZ(), z));
                    max = max == null ? new BlockPos(x, y, z)
                            : new BlockPos(Math.max(max.getX(), x), Math.max(max.getY(), y), Math.max(max.getZ(), z));
                }
            }
        }
        if (count == 0) {
            return SchematicValidationResult.failure("Structure holds no track");
        }
        if (min.getY() != max.getY() || (min.getX() != max.getX() && min.getZ() != max.getZ())) {
            return SchematicValidationResult.failure("Track must be one straight run along X or Z on one level");
        }
        int length = min.distManhattan(max) + 1;
        if (length != count) {
            return SchematicValidationResult.failure("Track run from " + min.toShortString() + " to "
                    + max.toShortString() + " is broken");
        }
        if (length < MIN_TRACK_LENGTH || length > MAX_TRACK_LENGTH) {
            return SchematicValidationResult.failure("Track run is " + length + " blocks; it must be "
                    + MIN_TRACK_LENGTH + " to " + MAX_TRACK_LENGTH);
        }
        Direction direction = min.getX() != max.getX() ? Direction.EAST : Direction.SOUTH;
        return new SchematicValidationResult(true, null, min, max, direction);
    }

    static boolean isTrack(BlockState state) {
        return state.getBlock() instanceof ITrackBlock;
    }
}
