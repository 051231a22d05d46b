package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * What an {@link AvoidanceStrategy} sees of one placement step: the head, where it stands and
 * heads, and where the proposed track would end ({@code destPos}, its chunk, and the XZ end of
 * the trajectory used for box intersection).
 *
 * @param alreadyInTunnel the proposed track runs underground, so surface obstacles are passed under
 * @param isDiagonal      the head travels at 45 degrees; {@code diagonalDir} is its heading
 */
public record AvoidanceContext(
        ServerLevel level,
        TrackExpansionHead head,
        BlockPos currentPos,
        Direction expandDir,
        @Nullable TerrainScanner.TerrainScan scan,
        BlockPos destPos,
        int destChunkX,
        int destChunkZ,
        int trajectoryEndX,
        int trajectoryEndZ,
        boolean alreadyInTunnel,
        boolean isDiagonal,
        @Nullable DiagonalDirection diagonalDir) {

    /** Context whose destination (and trajectory end) is {@code destPos}. */
    public static AvoidanceContext of(ServerLevel level, TrackExpansionHead head, BlockPos currentPos,
                                      Direction expandDir, @Nullable TerrainScanner.TerrainScan scan,
                                      BlockPos destPos, boolean alreadyInTunnel,
                                      @Nullable DiagonalDirection diagonalDir) {
        return new AvoidanceContext(level, head, currentPos, expandDir, scan, destPos,
                destPos.getX() >> 4, destPos.getZ() >> 4, destPos.getX(), destPos.getZ(),
                alreadyInTunnel, diagonalDir != null, diagonalDir);
    }
}
