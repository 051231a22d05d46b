package com.prilevik.railwaysuntold.worldgen.placement;

import com.prilevik.railwaysuntold.datapack.SelectedStation;
import com.prilevik.railwaysuntold.worldgen.head.ExpansionHeadManager;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Optional hooks for bootstrap-only tweaks. Every method has a default that
 * leaves the standard behavior unchanged; implementations override only the
 * methods they care about.
 */
public interface BootstrapCustomizer {

    /** Override the initial track direction. Default returns the input unchanged. */
    default Direction adjustInitialTrackDirection(ServerLevel level, Direction direction) {
        return direction;
    }

    /** Override the initial track start position. Default returns the input unchanged. */
    default BlockPos adjustInitialTrackPos(ServerLevel level, BlockPos pos) {
        return pos;
    }

    /**
     * Override the starting train offset. {@code station} is the selected station,
     * if any. Default returns the input offset unchanged.
     */
    default int adjustStartingTrainOffset(ServerLevel level, int offset, Direction direction,
                                           int trainTrackLength,
                                           @Nullable SelectedStation station) {
        // Direction, track length and station are given for context only. The default ignores
        // them.
        return offset;
    }

    /** When true, only a single forward head is used. Default false. */
    default boolean singleForwardHead(ServerLevel level) {
        return false;
    }

    /**
     * Seeding hook for adding or modifying heads. Returns true when it changed
     * anything. Default does nothing and returns false.
     */
    default boolean seedHeads(ServerLevel level,
                                BlockPos head1StartPos,
                                ExpansionHeadManager headManager,
                                TrackPlacementSavedData savedData) {
        // The return value reports whether anything changed. The default's false tells the caller
        // nothing was seeded.
        return false;
    }

    /**
     * Return true to replace the default spawn handling with the customizer's
     * own. Default false runs the standard handling.
     */
    default boolean overrideSpawnHandling(ServerLevel level, BlockPos stationTrackPos) {
        // Returning true makes the customizer responsible for spawn handling, and the standard
        // handling is skipped.
        return false;
    }
}
