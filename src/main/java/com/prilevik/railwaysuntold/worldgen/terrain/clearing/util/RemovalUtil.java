package com.prilevik.railwaysuntold.worldgen.terrain.clearing.util;

import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.placement.SoakTimings;
import com.prilevik.railwaysuntold.worldgen.village.ServicedVillageBoundsTracker;
import com.prilevik.railwaysuntold.worldgen.village.StationBlockProtection;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.prilevik.railwaysuntold.worldgen.village.util.NaturalBlockClassifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which blocks clearing may remove, and the batch that removes them.
 */
public final class RemovalUtil {

    /** setBlock flag: tell clients, no neighbour updates (no fluid flow or falling blocks mid-batch). */
    private static final int UPDATE_CLIENTS = 2;

    private RemovalUtil() {}

    /**
     * Blocks clearing never removes: bedrock, track and girders, blocks with a block entity
     * (chests, spawners, station machinery) and protected station blocks.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos, BlockState state,
                                      StationBlockProtection protection) {
        return state.is(Blocks.BEDROCK)
            || CreateTrackUtil.isTrackBlock(state)
            || CreateTrackUtil.isGirderBlock(state)
            || level.getBlockEntity(pos) != null
            || protection.isProtected(pos);
    }

    /**
     * One clearing run: positions are collected with {@link #remove}, skipping protected blocks
     * (and, inside a serviced village, anything man-made), and removed together by
     * {@link #finish}, top to bottom.
     */
    public static final class ClearingContext {
        private final ServerLevel level;
        private final StationBlockProtection protection;
        @Nullable private final ServicedVillageBoundsTracker.VillageBounds village;
        private final Set<BlockPos> pending = new LinkedHashSet<>();
        private int removed;

        public ClearingContext(ServerLevel level) {
            this(level, null);
        }

        public ClearingContext(ServerLevel level, @Nullable ServicedVillageBoundsTracker.VillageBounds village) {
            this.level = level;
            this.protection = VillageTargetingSavedData.get(level).getStationBlockProtection();
            this.village = village;
        }

        public ServerLevel level() {
            return level;
        }

        /** Marks {@code pos} for removal unless it is air, protected or a village building block. */
        public void remove(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return;
            if (!isProtected(pos)) pending.add(pos.immutable());
        }

        public boolean isProtected(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            return RemovalUtil.isProtected(level, pos, state, protection) || isVillageBuilding(pos, state);
        }

        /** Removes every marked block, highest first; returns how many were removed. */
        public int finish() {
            long started = SoakTimings.now();
            List<BlockPos> order = new ArrayList<>(pending);
            order.sort(Comparator.comparingInt(BlockPos::getY).reversed());
            for (BlockPos pos : order) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_CLIENTS);
                removed++;
            }
            pending.clear();
            SoakTimings.recordClearingFinalize(started);
            return removed;
        }

        private boolean isVillageBuilding(BlockPos pos, BlockState state) {
            return village != null
                && village.containsChunk(pos.getX() >> 4, pos.getZ() >> 4, 0)
                && !NaturalBlockClassifier.isNaturalBlock(state, state.getBlock());
        }
    }
}
