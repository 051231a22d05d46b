package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.spatial.RotationHelper;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.village.StationBlockProtection;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stamps railing cross-sections (vertical fence columns on each deck edge),
 * preferring a dedicated diagonal variant when the heading is diagonal.
 *
 * <p>Dedupes by footprint column so repeated passes over the same column
 * stamp only once.
 */
final class RailingStamper {

    private final ConnectionFinalizer connections;

    /**
     * Optional external counter that drives the railing index. When null,
     * a local index drives the cadence.
     */
    private BridgePillarSpacingCounter railingCounter;
    /**
     * Used only while no counter is set. It starts at zero and counts only stamped rows, not
     * skipped ones.
     */
    private int localRailingIndex = 0;
    /**
     * Footprint columns (keyed by centerX/Z) where a railing pass has already stamped.
     */
    private final LongSet railedColumns = new LongOpenHashSet();
    /**
     * Pier sites identified during stamping, drained by the orchestrator.
     */
    private final List<DeckResult.PierSite> pierSites = new ArrayList<>();

    RailingStamper(ConnectionFinalizer connections) {
        this.connections = connections;
    }

    /**
     * Rows stamped after this call take their index from the shared counter; passing null reverts
     * to the local index.
     */
    void setCounter(BridgePillarSpacingCounter counter) {
        this.railingCounter = counter;
    }

    /**
     * Returns the live list, not a copy, so draining it clears this stamper's own record of sites.
     */
    List<DeckResult.PierSite> pierSites() {
        return pierSites;
    }

    @Nullable
    private static NbtSchematicLoader.LoadedSchematic getRailing(ServerLevel level, BridgeStyle style) {
        return BridgeSchematicPlacer.loadSchematic(level, style.railingNbtId(), "bridge railing");
    }

    private int nextRailingIndex() {
        if (railingCounter != null) return railingCounter.nextLongitudinal();
        return localRailingIndex++;
    }

    void stampRow(ServerLevel level, BridgeStyle style, BridgeExclusions exclusions,
                  List<int[]> positions, int deckingY, int centerX, int centerZ, Vec3 perp,
                  StationBlockProtection protection) {
        NbtSchematicLoader.LoadedSchematic railing = getRailing(level, style);
        if (railing == null || positions.size() < 2 || railing.getWidth() < 1) return;
        // The key ignores Y, so a column is stamped at most once even at another deck height. The
        // dedupe runs before the index advances, so repeated columns don't shift the cadence.
        if (!railedColumns.add(BlockPos.asLong(centerX, 0, centerZ))) return;
        int patternLength = railing.getWidth();
        int height = railing.getHeight();
        // Example: railing width 5 and pier width 3 give period 8, so indexes 0, 8, 16 produce
        // pier sites.
        int period = patternLength + pierDepth(level, style);
        int idx = nextRailingIndex();
        // Tangent to the deck's travel direction (perp rotated 90°).
        Vec3 tangent = new Vec3(perp.z, 0.0, -perp.x);
        // floorMod keeps the phase non-negative if the shared counter yields negative indexes. The
        // site sits one block above the deck, at the block center.
        if (Math.floorMod(idx, period) == 0) {
            pierSites.add(new DeckResult.PierSite(new Vec3(centerX + 0.5, deckingY + 1, centerZ + 0.5), tangent));
        }
        if (BridgeGeometry.isDiagonalHeading(tangent)) {
            NbtSchematicLoader.LoadedSchematic diagonal =
                    BridgeSchematicPlacer.loadSchematicQuiet(level, BridgeGeometry.diagVariant(style.railingNbtId()));
            if (diagonal != null) {
                // Diagonal headings only get a corner post pair once per diagonal railing period.
                if (Math.floorMod(idx, BridgeGeometry.diagRailingPeriod(diagonal)) == 0) {
                    BlockState post = BridgeGeometry.firstNonAir(diagonal);
                    if (post != null) {
                        int[] left = positions.get(0);
                        int[] right = positions.get(positions.size() - 1);
                        placeDiagRailingPost(level, exclusions, post, left[0], deckingY + 1, left[1], protection);
                        placeDiagRailingPost(level, exclusions, post, right[0], deckingY + 1, right[1], protection);
                    }
                }
                // When the diagonal file loads, the regular railing is never stamped for this row,
                // even on indexes where no post is placed.
                return;
            }
        }
        // Cardinal headings (or a missing diagonal file) fall through to the regular railing,
        // rotated to the nearest cardinal direction of the tangent.
        Direction dir = Direction.getNearest(tangent.x, 0.0, tangent.z);
        Rotation rot = BridgeGeometry.rotationFromEast(dir);
        // Selects one column of the pattern. With width 5, index 7 stamps column 2 on both edges.
        int col = Math.floorMod(idx, patternLength);
        // The first and last positions are taken as the two deck edges; the size check above
        // guarantees they differ.
        int[] left  = positions.get(0);
        int[] right = positions.get(positions.size() - 1);
        stampRailingColumn(level, exclusions, railing, col, height, left[0],  deckingY, left[1],  rot, protection);
        stampRailingColumn(level, exclusions, railing, col, height, right[0], deckingY, right[1], rot, protection);
    }

    /**
     * Horizontal depth of the pier pattern; added to the railing pattern length
     * to get the pier-site period.
     */
    private static int pierDepth(ServerLevel level, BridgeStyle style) {
        NbtSchematicLoader.LoadedSchematic pier =
                BridgeSchematicPlacer.loadSchematic(level, style.pierNbtId(), "bridge pillar");
        // A missing pier or a zero width counts as 1, so the period always exceeds the railing
        // width.
        return pier != null ? Math.max(1, pier.getWidth()) : 1;
    }

    private void stampRailingColumn(ServerLevel level, BridgeExclusions exclusions,
                                    NbtSchematicLoader.LoadedSchematic railing, int col, int height,
                                    int x, int deckingY, int z, Rotation rotation,
                                    StationBlockProtection protection) {
        // The junction check looks one block above the deck and the branch check looks at deck
        // level. Either hit skips the whole column.
        if (exclusions.inJunctionZone(BlockPos.asLong(x, deckingY + 1, z))
                || exclusions.onBranchSide(BlockPos.asLong(x, deckingY, z))) return;

        for (int y = 0; y < height; ++y) {
            // Only the z = 0 slice of the railing schematic is used.
            BlockState state = railing.getBlock(col, y, 0);
            if (state.isAir()) continue;
            BlockPos pos = new BlockPos(x, deckingY + 1 + y, z);
            if (exclusions.isTrackFootprint(pos.asLong())) continue;
            BlockState existing = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
            BlockState rotated = RotationHelper.rotateBlockState(level, pos, state, rotation);
            // Skip unloaded positions and track blocks, and only replace what the backend allows.
            if (existing == null) continue;
            if (TrackBackends.isTrackBlock(existing)) continue;
            if (!TrackBackends.canReplaceWithSupport(level, pos, existing, rotated)) continue;
            ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pos, rotated, true);
            // Only blocks actually placed are protected and offered for connection.
            protection.protect(pos);
            connections.recordIfConnectable(rotated, pos);
        }
    }

    /**
     * Places one corner post of the diagonal run, unless the position is excluded,
     * on a track footprint, a track block, or not replaceable with a support.
     */
    private void placeDiagRailingPost(ServerLevel level, BridgeExclusions exclusions,
                                      BlockState post, int x, int y, int z,
                                      StationBlockProtection protection) {
        // y is already one above the deck, so y - 1 matches the deck-level branch check used for
        // regular railings.
        if (exclusions.inJunctionZone(BlockPos.asLong(x, y, z))
                || exclusions.onBranchSide(BlockPos.asLong(x, y - 1, z))) return;
        BlockPos pos = new BlockPos(x, y, z);
        if (exclusions.isTrackFootprint(pos.asLong())) return;
        BlockState existing = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
        if (existing == null || TrackBackends.isTrackBlock(existing)) return;
        if (!TrackBackends.canReplaceWithSupport(level, pos, existing, post)) return;
        ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pos, post, true);
        protection.protect(pos);
        connections.recordIfConnectable(post, pos);
    }

}
