package com.prilevik.railwaysuntold.worldgen.terrain.clearing;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.village.ServicedVillageBoundsTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Value types shared by the terrain clearers.
 */
public final class ClearingTypes {

    private ClearingTypes() {}

    /** Outcome of clearing one stretch of track. */
    public record ClearingResult(boolean success, int undergroundCount, int removedCount) {
        public static ClearingResult success(int undergroundCount) {
            return new ClearingResult(true, undergroundCount, 0);
        }

        public static ClearingResult success(int undergroundCount, int removedCount) {
            return new ClearingResult(true, undergroundCount, removedCount);
        }

        public static ClearingResult failure() {
            return new ClearingResult(false, 0, 0);
        }
    }

    /** Per track position: whether the slice is underground / in contact with water. */
    public record TunnelStatusMaps(Map<BlockPos, Boolean> underground, Map<BlockPos, Boolean> underwater) {}

    /** A request to clear along a placed piece of track. */
    public record ClearingRequest(BlockPos start, RailwaysUntoldConfig config,
                                  @Nullable ServicedVillageBoundsTracker.VillageBounds villageBounds) {

        public static Builder builder(BlockPos start, RailwaysUntoldConfig config) {
            return new Builder(start, config);
        }

        public static final class Builder {
            private final BlockPos start;
            private final RailwaysUntoldConfig config;
            @Nullable private ServicedVillageBoundsTracker.VillageBounds villageBounds;

            private Builder(BlockPos start, RailwaysUntoldConfig config) {
                this.start = start;
                this.config = config;
            }

            /** Inside these bounds only natural blocks are cleared. */
            public Builder villageBounds(@Nullable ServicedVillageBoundsTracker.VillageBounds bounds) {
                this.villageBounds = bounds;
                return this;
            }

            public ClearingRequest build() {
                return new ClearingRequest(start, config, villageBounds);
            }
        }
    }

    /** The serviced village whose chunks the stretch from {@code a} to {@code b} touches, or null. */
    @Nullable
    public static ServicedVillageBoundsTracker.VillageBounds findNearbyVillageBounds(ServerLevel level, BlockPos a, BlockPos b) {
        ServicedVillageBoundsTracker tracker = VillageTargetingSavedData.get(level).getServicedBoundsTracker();
        BlockPos mid = new BlockPos((a.getX() + b.getX()) / 2, a.getY(), (a.getZ() + b.getZ()) / 2);
        for (BlockPos p : new BlockPos[]{a, mid, b}) {
            ServicedVillageBoundsTracker.VillageBounds bounds = tracker.getServicedVillageAt(p.getX() >> 4, p.getZ() >> 4);
            if (bounds != null) return bounds;
        }
        return null;
    }
}
