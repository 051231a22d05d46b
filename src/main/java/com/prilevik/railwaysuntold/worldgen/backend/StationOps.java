/*
 * Station operations a backend exposes through stations(): placing a station opposite a building,
 * configuring an existing station, and naming helpers. Both placement calls answer with a
 * StationPlacementResult and do not signal through exceptions. NOOP is the implementation for
 * backends without station support, and NoopTrackBackend returns it.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public interface StationOps {
    boolean isAvailable();

    boolean isStationBlock(BlockState state);

    StationPlacementResult placeStationOppositeBuilding(
            ServerLevel level,
            BlockPos trackPos,
            Direction trackDirection,
            int schematicPerpOffset,
            int schematicPerpSize,
            boolean travelDirectionPositive,
            @Nullable String explicitName);

    StationPlacementResult configureExistingStation(
            ServerLevel level,
            BlockPos stationPos,
            BlockPos trackPos,
            boolean targetDirectionPositive,
            @Nullable String explicitName);

    String generateStationName(ServerLevel level, BlockPos stationPos);

    void renameIfDefault(ServerLevel level, BlockPos stationPos);

    void finalizeStationName(ServerLevel level, BlockPos stationPos, String stationName);

    /**
     * Shared implementation that holds no state, for backends without stations. None of its
     * methods changes the level.
     */
    StationOps NOOP = new StationOps() {
        @Override public boolean isAvailable() { return false; }
        @Override public boolean isStationBlock(BlockState state) { return false; }
        @Override public StationPlacementResult placeStationOppositeBuilding(
                ServerLevel level, BlockPos trackPos, Direction trackDirection,
                int schematicPerpOffset, int schematicPerpSize, boolean travelDirectionPositive,
                @Nullable String explicitName) {
            // Placement and configuration fail with the same message instead of throwing, so a
            // caller can report the reason and carry on.
            return StationPlacementResult.failure("No station support in active track backend");
        }
        @Override public StationPlacementResult configureExistingStation(
                ServerLevel level, BlockPos stationPos, BlockPos trackPos,
                boolean targetDirectionPositive, @Nullable String explicitName) {
            return StationPlacementResult.failure("No station support in active track backend");
        }
        // The fixed name "Station" is returned whatever the level or position, so every name
        // generated through NOOP is identical.
        @Override public String generateStationName(ServerLevel level, BlockPos stationPos) {
            return "Station";
        }
        // Renaming and finalising do nothing, so NOOP never changes a station's name.
        @Override public void renameIfDefault(ServerLevel level, BlockPos stationPos) {}
        @Override public void finalizeStationName(ServerLevel level, BlockPos stationPos, String stationName) {}
    };
}
