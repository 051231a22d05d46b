package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.util.block.BlockTypeUtil;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateBlockLoader;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks and spacing used for track supports: ground pillars under elevated track, the girder
 * capping them, and the natural block used to fill terrain under track.
 */
public final class SupportConstants {

    /** Elevated blocks travelled before the first pillar of an elevated stretch. */
    private static final int GROUND_SUPPORT_FIRST_THRESHOLD = 8;

    /** Elevated blocks between two pillars. */
    private static final int GROUND_SUPPORT_INTERVAL = 12;

    private SupportConstants() {
    }

    public static int getGroundSupportFirstThreshold() {
        return GROUND_SUPPORT_FIRST_THRESHOLD;
    }

    public static int getGroundSupportInterval() {
        return GROUND_SUPPORT_INTERVAL;
    }

    /** Block a ground pillar is built from. */
    public static BlockState getSupportBlock() {
        return Blocks.STONE_BRICKS.defaultBlockState();
    }

    /** Create's girder, used to cap pillars under the track. */
    public static Block getGirderBlock() {
        return CreateBlockLoader.loadBlock("girder");
    }

    /** Whether {@code block} is one of the support blocks this mod builds (pillar blocks and girders). */
    public static boolean isAnyFacadeBlock(Block block) {
        return block == getSupportBlock().getBlock() || block == getGirderBlock();
    }

    /**
     * The natural block around {@code pos} to fill terrain with: the first solid, non-track,
     * non-vegetation block below it, beside it, or two below it. Null when none is loaded there.
     */
    @Nullable
    public static BlockState getTerrainFillBaseBlock(ServerLevel level, BlockPos pos) {
        BlockPos[] candidates = {
                pos.below(),
                pos.relative(Direction.NORTH), pos.relative(Direction.SOUTH),
                pos.relative(Direction.EAST), pos.relative(Direction.WEST),
                pos.below(2)
        };
        for (BlockPos candidate : candidates) {
            BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, candidate);
            if (state == null || BlockTypeUtil.isAirOrLiquid(state) || BlockTypeUtil.isVegetation(state)
                    || state.canBeReplaced() || TrackBackends.isTrackBlock(state)
                    || TrackBackends.isSupportBlock(state) || isAnyFacadeBlock(state.getBlock())) {
                continue;
            }
            return state;
        }
        return null;
    }
}
