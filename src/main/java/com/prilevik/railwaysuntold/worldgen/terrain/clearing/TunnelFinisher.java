package com.prilevik.railwaysuntold.worldgen.terrain.clearing;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.village.StationBlockProtection;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.util.RemovalUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finishes a cleared tunnel slice: openings in its walls and roof (air, fluid, sand or gravel)
 * are closed with stone bricks, or glass where water presses in, and every
 * {@link #LIGHT_INTERVAL}th slice gets a glowstone block in the roof.
 */
public final class TunnelFinisher {

    static final int LIGHT_INTERVAL = 8;

    private TunnelFinisher() {}

    /**
     * @param normal       horizontal unit vector across the track
     * @param segmentIndex running number of the tunnel slice in this stretch (spaces the lights)
     * @param config       clearing configuration of the stretch
     */
    public static void decorateSegment(ServerLevel level, BlockPos trackPos, Vec3 normal,
                                       int segmentIndex, RailwaysUntoldConfig config) {
        int h = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion());
        int v = Math.max(1, RailwaysUntoldConfig.getVerticalExpansion());
        int nx = (int) Math.round(normal.x);
        int nz = (int) Math.round(normal.z);
        StationBlockProtection protection = VillageTargetingSavedData.get(level).getStationBlockProtection();

        for (int side : new int[]{-1, 1}) {
            for (int dy = 0; dy <= v; dy++) {
                seal(level, trackPos.offset(nx * side * (h + 1), dy, nz * side * (h + 1)), protection);
            }
        }
        for (int o = -h; o <= h; o++) {
            seal(level, trackPos.offset(nx * o, v + 1, nz * o), protection);
        }
        if (segmentIndex % LIGHT_INTERVAL == 0) {
            BlockPos light = trackPos.above(v + 1);
            BlockState roof = level.getBlockState(light);
            if (!RemovalUtil.isProtected(level, light, roof, protection) && roof.getFluidState().isEmpty()) {
                level.setBlock(light, Blocks.GLOWSTONE.defaultBlockState(), 3);
            }
        }
    }

    private static void seal(ServerLevel level, BlockPos pos, StationBlockProtection protection) {
        BlockState state = level.getBlockState(pos);
        boolean fluid = !state.getFluidState().isEmpty();
        boolean open = state.isAir() || fluid || state.getBlock() instanceof FallingBlock;
        if (!open || RemovalUtil.isProtected(level, pos, state, protection)) return;
        level.setBlock(pos, fluid ? Blocks.GLASS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(), 3);
    }
}
