package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.util.block.BlockTypeUtil;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.GirderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ServerLevel;

/**
 * Strategy for placing ground supports under elevated tracks.
 *
 * Responsibilities:
 * - Detect when tracks are elevated (girder has air/water below)
 * - Track how many consecutive blocks have continuous air below
 * - Place pillars when threshold is reached
 * - Place capping girders at the top of pillars
 *
 * Rules:
 * - Track in or next to the pillar column -> no pillar
 * - Enough solid blocks below the girders -> reset counting
 * - Air/water below continuously -> count blocks, place pillar when threshold reached
 */
public class GroundSupportStrategy {

    // Horizontal directions for connection checks
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };

    // Positions that received neighbor-connecting blocks; batch-refreshed so
    // their shapes are recalculated against their neighbors.
    private static final List<BlockPos> connectablePositions = new ArrayList<>();

    /**
     * Batch-update shape connections for all positions that received a
     * neighbor-connecting support block, then clears the pending list.
     */
    public static void updateConnections(ServerLevel level) {
        for (BlockPos pos : connectablePositions) {
            BlockState current = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
            if (current == null) continue;
            BlockState updated = current;
            for (Direction dir : HORIZONTAL) {
                BlockPos neighborPos = pos.relative(dir);
                BlockState neighborState = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, neighborPos);
                if (neighborState != null) {
                    updated = updated.updateShape(dir, neighborState, level, pos, neighborPos);
                }
            }
            // Also check above/below
            BlockPos above = pos.above();
            BlockState aboveState = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, above);
            if (aboveState != null) {
                updated = updated.updateShape(Direction.UP, aboveState, level, pos, above);
            }
            BlockPos below = pos.below();
            BlockState belowState = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, below);
            if (belowState != null) {
                updated = updated.updateShape(Direction.DOWN, belowState, level, pos, below);
            }
            // Identity comparison skips the write when no neighbor changed the shape. A null
            // neighbor leaves that direction's connection as it was.
            if (updated != current) {
                ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pos, updated, true);
            }
        }
        // Runs only after the loop. Entries skipped because their chunk was not accessible are
        // dropped too, not retried. The list collects positions from every pillar placed since the
        // previous call.
        connectablePositions.clear();
    }

    /** Returns true for blocks whose shape depends on lateral neighbors. */
    private static boolean isConnectable(BlockState state) {
        return state.getBlock() instanceof WallBlock
                || state.getBlock() instanceof FenceBlock
                || state.getBlock() instanceof IronBarsBlock;
    }

    /**
     * Tracks consecutive air blocks for support placement cycling.
     * Solid ground resets the threshold; continuous air blocks count towards the threshold.
     */
    public static class SupportCounter {
        private int consecutiveAirBlocks = 0;
        private boolean firstSupportPlaced = false;
        // Transition tracking: becomes true when we see solid ground after being in elevated section
        private boolean previousWasSolid = true;
        private int consecutiveSolidBlocks = 0;

        // Minimum solid blocks before treating the track as back on solid ground
        private static final int SOLID_THRESHOLD = 3;
        // Blocks traveled since the last pillar was placed
        private int totalBlocksSinceLastPillar = 0;

        // Track which positions we've already counted
        // This prevents counting the same column twice in an arc
        private HashSet<BlockPos> countedPositions = new HashSet<>();

        /**
         * Check if track position is elevated and update counter.
         */
        public boolean checkAndUpdate(ServerLevel level, BlockPos trackPos, Vec3 tangent) {
            boolean hasAir = hasAirOrWaterBelowGirders(level, trackPos, tangent);
            return processPosition(hasAir, trackPos);
        }

        /**
         * Check if track position is elevated and update counter.
         */
        public boolean checkAndUpdate(ServerLevel level, Vec3 worldPosition, Vec3 tangent) {
            // Convert world position to block position for dedup key
            BlockPos trackPos = BlockPos.containing(worldPosition);
            boolean hasAir = hasAirOrWaterBelowGirdersVec3(level, worldPosition, tangent);
            return processPosition(hasAir, trackPos);
        }

        /**
         * Core processing logic shared by both checkAndUpdate methods.
         */
        private boolean processPosition(boolean hasAir, BlockPos trackPos) {
            // Counts every call, solid or air and repeated positions included. So the spacing
            // between pillars is measured in calls, not in unique columns.
            totalBlocksSinceLastPillar++;

            if (hasAir) {
                // Reset solid counter on air/water
                consecutiveSolidBlocks = 0;

                // Transition from solid to air starts a new air section
                if (previousWasSolid) {
                    consecutiveAirBlocks = 0;
                    countedPositions.clear();
                    previousWasSolid = false;

                    // Place pillar if:
                    // - No support placed yet
                    // - Or enough travel since the last pillar
                    boolean shouldPlaceFirstPillar = !firstSupportPlaced ||
                            totalBlocksSinceLastPillar >= SupportConstants.getGroundSupportFirstThreshold();

                    if (shouldPlaceFirstPillar) {
                        firstSupportPlaced = true;
                        totalBlocksSinceLastPillar = 0;
                        return true;
                    }

                    // Not enough travel since last pillar - don't place yet
                    firstSupportPlaced = true;
                }

                // Only count each position once (avoids double-counting in arcs)
                if (countedPositions.add(trackPos)) {
                    consecutiveAirBlocks++;
                    // Use first threshold for first pillar, regular interval for subsequent
                    int threshold = firstSupportPlaced
                            ? SupportConstants.getGroundSupportInterval()
                            : SupportConstants.getGroundSupportFirstThreshold();
                    // A pillar resets both counters and the dedup set, so spacing restarts from
                    // this position.
                    if (consecutiveAirBlocks >= threshold) {
                        consecutiveAirBlocks = 0;
                        countedPositions.clear();
                        firstSupportPlaced = true;
                        totalBlocksSinceLastPillar = 0;
                        return true;
                    }
                }
            } else {
                // Solid block below - increment solid counter
                consecutiveSolidBlocks++;

                // Transition back to solid after threshold - track state but don't place pillar
                // Next time we go to air, a pillar may be placed to bridge the gap
                if (consecutiveSolidBlocks >= SOLID_THRESHOLD) {
                    // Leaves previousWasSolid true, so the next air position is handled as the
                    // start of a new run.
                    consecutiveAirBlocks = 0;
                    countedPositions.clear();
                    previousWasSolid = true;
                }
            }
            return false;
        }
    }

    /**
     * Check if a track position is elevated (over air or water).
     *
     * @return true if elevated (air/water below girders), false if on solid ground
     */
    public static boolean isElevated(ServerLevel level, BlockPos trackPos, Vec3 tangent) {
        return hasAirOrWaterBelowGirders(level, trackPos, tangent);
    }

    /**
     * Checks if all girder positions have air or water directly below.
     */
    private static boolean hasAirOrWaterBelowGirders(ServerLevel level, BlockPos trackPos, Vec3 tangent) {
        BlockPos[] girderPositions = GirderUtil.getGirderPositions(trackPos, tangent);

        for (BlockPos girderPos : girderPositions) {
            BlockPos belowGirder = girderPos.below();
            BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, belowGirder);
            // An unreadable chunk counts as solid, so in the counter it adds to the solid streak
            // rather than the air run.
            if (state == null) return false; // Can't verify - not elevated
            if (!BlockTypeUtil.isAirOrLiquid(state)) {
                return false; // Not elevated - support exists
            }
        }
        // Requires every girder position to be over air or liquid. With no girder positions the
        // loop is skipped and this returns true.
        return true; // All girders have air/water below
    }

    private static boolean hasAirOrWaterBelowGirdersVec3(ServerLevel level, Vec3 worldPosition, Vec3 tangent) {
        BlockPos[] girderPositions = GirderUtil.getGirderPositions(worldPosition, tangent);
        for (BlockPos girderPos : girderPositions) {
            BlockPos belowGirder = girderPos.below();
            BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, belowGirder);
            if (state == null) return false; // Can't verify - not elevated
            if (!BlockTypeUtil.isAirOrLiquid(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places ground support pillars under the girder positions at the given track position.
     * Places capping girders at the top of the pillars.
     */
    public static int placeSupports(ServerLevel level, BlockPos trackPos, Vec3 tangent) {
        BlockPos[] girderPositions = GirderUtil.getGirderPositions(trackPos, tangent);

        int totalBlocksPlaced = 0;
        for (BlockPos girderPos : girderPositions) {
            int blocksPlaced = placeSupportPillar(level, girderPos);
            totalBlocksPlaced += blocksPlaced;

            // If we placed any blocks, add the refresh girder
            if (blocksPlaced > 0) {
                placeCapGirder(level, girderPos, tangent);
            }
        }

        return totalBlocksPlaced;
    }

    /**
     * Overload for pre-calculated world position.
     */
    public static int placeSupports(ServerLevel level, Vec3 worldPosition, Vec3 tangent) {
        BlockPos[] girderPositions = GirderUtil.getGirderPositions(worldPosition, tangent);

        int totalBlocksPlaced = 0;
        for (BlockPos girderPos : girderPositions) {
            int blocksPlaced = placeSupportPillar(level, girderPos);
            totalBlocksPlaced += blocksPlaced;

            // If we placed any blocks, add the refresh girder
            if (blocksPlaced > 0) {
                placeCapGirder(level, girderPos, tangent);
            }
        }

        return totalBlocksPlaced;
    }

    /**
     * Places support blocks from ground level up to just below the girder.
     * Skips entirely if any track exists in columns adjacent to the pillar (includes self).
     *
     * @return The number of blocks placed (0 if skipped)
     */
    private static int placeSupportPillar(ServerLevel level, BlockPos girderPos) {
        int maxDepth = 256; // Safety limit
        int minY = level.getMinBuildHeight();
        int pillarTopY = girderPos.getY() - 1; // Pillar top is below the girder

        // Find ground: scan down until we hit solid block
        int groundY = findGroundY(level, girderPos, maxDepth, minY);
        // The sentinel can't clash with a real Y because findGroundY otherwise returns at least
        // minY.
        if (groundY == Integer.MIN_VALUE) {
            // Chunk not accessible - don't place pillar
            return 0;
        }

        // Skip if any track exists in columns adjacent to the pillar (includes pillar itself)
        if (hasTrackInColumn(level, girderPos, groundY, pillarTopY)) {
            return 0;
        }

        // Column is clear - place support blocks from above ground up to below girder
        int blocksPlaced = 0;
        BlockPos.MutableBlockPos currentPos = new BlockPos.MutableBlockPos(
                girderPos.getX(), 0, girderPos.getZ());

        // Starts one above the solid ground block. If the girder sits directly on ground
        // (pillarTopY < groundY + 1), nothing is placed and the caller adds no cap girder.
        for (int y = groundY + 1; y <= pillarTopY; y++) {
            currentPos.setY(y);
            // Check chunk accessibility before modification
            BlockState currentState = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, currentPos);
            // Blocks already placed stay, and the count returned covers only those.
            if (currentState == null) {
                // Chunk became unloaded mid-modification - stop
                break;
            }
            // Only replace air, liquid, replaceable blocks or vegetation
            if (BlockTypeUtil.isAirOrLiquid(currentState) || currentState.canBeReplaced() || BlockTypeUtil.isVegetation(currentState)) {
                BlockState placedState = SupportConstants.getSupportBlock();
                ChunkSafeBlockAccess.setBlockStateNonBlocking(level, currentPos, placedState, true);
                blocksPlaced++;
                // The mutable position is reused on each pass, so an immutable copy is needed.
                // Without it every list entry would alias one object ending at the last Y.
                if (isConnectable(placedState)) connectablePositions.add(currentPos.immutable());
            }
        }

        // Refresh the girder shape
        if (blocksPlaced > 0) {
            BlockState currentGirder = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, girderPos);
            if (currentGirder != null) {
                level.blockUpdated(girderPos, currentGirder.getBlock());
            }
        }

        return blocksPlaced;
    }

    /**
     * Finds the Y level of solid ground below the girder.
     * Returns Integer.MIN_VALUE if the chunk is not accessible.
     */
    private static int findGroundY(ServerLevel level, BlockPos girderPos, int maxDepth, int minY) {
        BlockPos currentPos = girderPos.below(); // Start below the girder
        for (int scanned = 0; scanned < maxDepth && currentPos.getY() >= minY; scanned++) {
            BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, currentPos);
            if (state == null) return Integer.MIN_VALUE; // Chunk not accessible - can't place
            // Replaceable blocks and vegetation count as open space, so a pillar goes through
            // grass or snow layers down to real ground.
            if (!BlockTypeUtil.isAirOrLiquid(state) && !state.canBeReplaced() && !BlockTypeUtil.isVegetation(state)) {
                return currentPos.getY(); // Found ground
            }
            currentPos = currentPos.below();
        }
        // Also reached when the 256-block scan limit runs out above minY. The pillar then runs
        // from minY + 1 up to the girder.
        return minY; // Return min if no ground found (will place full depth)
    }

    /**
     * Checks if any track exists in columns adjacent to the pillar (3x3 area, includes pillar itself).
     *
     * @return true if any track exists in columns adjacent to the pillar
     */
    private static boolean hasTrackInColumn(ServerLevel level, BlockPos pillarPos, int groundY, int topY) {
        int pillarX = pillarPos.getX();
        int pillarZ = pillarPos.getZ();
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();

        // Check column and adjacent columns (3x3 area centered on pillar)
        for (int y = groundY; y <= topY; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    checkPos.set(pillarX + dx, y, pillarZ + dz);
                    if (isTrackAt(level, checkPos)) {
                        return true;
                    }
                }
            }
        }

        // Also check for Bezier curve connections through the column
        return hasBezierInColumn(level, pillarPos, groundY, topY);
    }

    /**
     * Checks if a specific position has a track block.
     */
    private static boolean isTrackAt(ServerLevel level, BlockPos pos) {
        BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
        return state != null && CreateTrackUtil.isTrackBlock(state);
    }

    /**
     * Checks for Bezier curve connections that pass through the pillar's column range.
     * This catches curved tracks that don't have a block in every position but still
     * pass through the vertical range.
     */
    private static boolean hasBezierInColumn(ServerLevel level, BlockPos pillarPos, int groundY, int topY) {
        // Arithmetic shift floors toward negative infinity. For example x = -1 gives chunk -1, and
        // x = -17 gives chunk -2.
        int pillarChunkX = pillarPos.getX() >> 4;
        int pillarChunkZ = pillarPos.getZ() >> 4;

        // Check nearby chunks for track block entities with Bezier connections
        for (int cx = pillarChunkX - 1; cx <= pillarChunkX + 1; cx++) {
            for (int cz = pillarChunkZ - 1; cz <= pillarChunkZ + 1; cz++) {
                LevelChunk chunk = ChunkCoordinateUtil.getLoadedChunk(level, cx, cz);
                // Unloaded chunks are skipped, so track stored in them cannot block the pillar.
                if (chunk == null) continue;

                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!CreateTrackUtil.isTrackBlockEntity(be)) continue;

                    BlockPos trackPos = be.getBlockPos();
                    // Quick Y-range check - skip if track is too far from pillar
                    if (trackPos.getY() < groundY - 15 || trackPos.getY() > topY + 15) continue;

                    // Check if this track has a Bezier that passes through our column
                    if (bezierPassesThroughColumn(be, trackPos, pillarPos, groundY, topY)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a track's Bezier connections pass through the pillar's column.
     */
    private static boolean bezierPassesThroughColumn(Object trackBE, BlockPos trackPos,
                                                      BlockPos pillarPos, int groundY, int topY) {
        // Get Bezier connections from the track
        Map<?, ?> connections = CreateTrackUtil.getBezierConnections(trackBE);

        // Costs one proximity test per connection per Y level in the pillar range.
        for (Object bezierConnection : connections.values()) {
            // Check multiple Y levels along the pillar's range
            for (int y = groundY; y <= topY; y++) {
                // If the Bezier passes within 1.5 blocks of the column, consider it passing through
                if (CreateTrackUtil.bezierPassesNear(bezierConnection, trackPos,
                        pillarPos.getX(), y, pillarPos.getZ(), 1.5)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Places a refresh girder at the position (replacing any existing girder).
     * This ensures the girder shape is recalculated.
     */
    private static void placeCapGirder(ServerLevel level, BlockPos girderPos, Vec3 tangent) {
        // Determine girder axis based on tangent (direction of travel)
        Direction.Axis capAxis = Math.abs(tangent.x) > Math.abs(tangent.z)
                ? Direction.Axis.X
                : Direction.Axis.Z;

        // Always place a fresh girder - this ensures shape is recalculated
        Block girderBlock = SupportConstants.getGirderBlock();
        // Overwrites whatever is at girderPos, including the girder whose update was triggered in
        // placeSupportPillar.
        BlockState girderState = GirderUtil.createGirderState(girderBlock, capAxis, false, true);

        ChunkSafeBlockAccess.setBlockStateNonBlocking(level, girderPos, girderState, true);
        // Trigger neighbor update to ensure girder connects properly
        level.blockUpdated(girderPos, girderBlock);
    }

    /**
     * Places support pillars under a sloped segment.
     * Uses the segment's normal so pillars align with the actual sloped girder positions.
     */
    public static int placeSlopedSupports(ServerLevel level, Vec3 worldPosition, Vec3 segmentNormal, Vec3 segmentDerivative) {
        // Use segment's normal to get sloped girder positions
        BlockPos[] girderPositions = GirderUtil.getGirderPositionsFromNormal(worldPosition, segmentNormal);

        int totalBlocksPlaced = 0;
        for (BlockPos girderPos : girderPositions) {
            int blocksPlaced = placeSupportPillar(level, girderPos);
            totalBlocksPlaced += blocksPlaced;

            // If we placed any blocks, add the refresh girder
            if (blocksPlaced > 0) {
                // Use derivative for girder axis since that shows actual direction of travel
                placeSlopedCapGirder(level, girderPos, segmentDerivative);
            }
        }

        return totalBlocksPlaced;
    }

    /**
     * Places a refresh girder for sloped segments using the segment's derivative.
     */
    private static void placeSlopedCapGirder(ServerLevel level, BlockPos girderPos, Vec3 derivative) {
        // Determine girder axis based on derivative (actual travel direction)
        Direction.Axis capAxis = Math.abs(derivative.x) > Math.abs(derivative.z)
                ? Direction.Axis.X
                : Direction.Axis.Z;

        // Always place a fresh girder - this ensures shape is recalculated
        BlockState girderState = GirderUtil.createGirderState(
                SupportConstants.getGirderBlock(), capAxis, false, true);
        ChunkSafeBlockAccess.setBlockStateNonBlocking(level, girderPos, girderState, true);
    }

}
