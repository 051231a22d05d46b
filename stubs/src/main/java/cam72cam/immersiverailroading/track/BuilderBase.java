// Stand-in for Immersive Railroading's BuilderBase. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.track;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.Config;
import cam72cam.immersiverailroading.IRBlocks;
import cam72cam.immersiverailroading.tile.TileRail;
import cam72cam.immersiverailroading.tile.TileRailBase;
import cam72cam.immersiverailroading.tile.TileRailGag;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lays out one track piece from its {@link RailInfo}: the centre line ({@link #getRenderData()},
 * relative to the corner of block {@link #pos}) and the cells it passes through
 * ({@link #getTracksForRender()}). {@link #build()} puts a rail block with a tile in every cell: the
 * parent tile (holding the piece's info) at {@link #pos}, a gag pointing at it everywhere else, and
 * the rail bed fill under cells nothing supports.
 */
public abstract class BuilderBase {
    /** Centre-line samples are at most this far apart, in blocks. */
    protected static final double SAMPLE_STEP = 0.5;
    private static final double EPSILON = 1e-6;

    public final RailInfo info;
    public final Vec3i pos;
    protected final World world;

    protected BuilderBase(RailInfo info, World world, Vec3i pos) {
        this.info = info;
        this.world = world;
        this.pos = pos;
    }

    /** The centre line from start to end, relative to the corner of block {@link #pos}. */
    public abstract List<VecYPR> getRenderData();

    /** The cells the centre line passes through, in order. */
    public List<TrackBase> getTracksForRender() {
        Set<Vec3i> cells = new LinkedHashSet<>();
        for (VecYPR point : getRenderData()) {
            cells.add(pos.add((int) Math.floor(point.x + EPSILON), (int) Math.floor(point.y + EPSILON),
                    (int) Math.floor(point.z + EPSILON)));
        }
        List<TrackBase> tracks = new ArrayList<>(cells.size());
        for (Vec3i cell : cells) {
            tracks.add(new TrackBase(this, cell));
        }
        return tracks;
    }

    /**
     * Whether every cell is loaded and free (air, replaceable, or rail a new piece may overlap), and,
     * when IR requires solid blocks, no more than IR's floating share of cells lacks support.
     */
    public boolean canBuild() {
        List<TrackBase> tracks = getTracksForRender();
        Level level = world.internal;
        int floating = 0;
        for (TrackBase track : tracks) {
            BlockPos cell = blockPos(track.getPos());
            if (!level.hasChunkAt(cell) || !level.hasChunkAt(cell.below())) {
                return false;
            }
            BlockState state = level.getBlockState(cell);
            if (!isReplaceable(state) && !isRail(state)) {
                return false;
            }
            if (!isSupported(level, cell.below(), true)) {
                floating++;
            }
        }
        return !Config.ConfigDamage.requireSolidBlocks
                || floating <= tracks.size() * Config.ConfigBalance.trackFloatingPercent;
    }

    /** Places the piece. */
    public void build() {
        for (TrackBase track : getTracksForRender()) {
            placeRail(track.getPos(), null);
        }
    }

    /**
     * Puts a rail of this piece in the cell (the parent tile at {@link #pos}, a gag elsewhere),
     * filling the bed below when nothing supports it. {@code replaced} names the rail it overlaps;
     * when null, whatever IR rail was in the cell is recorded.
     */
    protected void placeRail(Vec3i cell, @Nullable RailInfo replaced) {
        Level level = world.internal;
        BlockPos blockPos = blockPos(cell);
        BlockPos below = blockPos.below();
        Block fill = bedFillBlock();
        if (fill != null && !isSupported(level, below, false) && isReplaceable(level.getBlockState(below))) {
            level.setBlock(below, fill.defaultBlockState(), 3);
        }
        if (replaced == null) {
            TileRailBase previous = world.getBlockEntity(cell, TileRailBase.class);
            TileRail previousPiece = previous == null ? null : previous.getParentTile();
            replaced = previousPiece == null ? null : previousPiece.info;
        }
        boolean parent = cell.equals(pos);
        BlockState state = (parent ? IRBlocks.BLOCK_RAIL : IRBlocks.BLOCK_RAIL_GAG).defaultBlockState();
        level.setBlock(blockPos, state, 3);
        level.setBlockEntity(parent
                ? new TileRail(blockPos, state, info, replaced)
                : new TileRailGag(blockPos, state, pos, replaced));
    }

    @Nullable
    private Block bedFillBlock() {
        if (info.settings.railBedFill.isEmpty()) {
            return null;
        }
        return info.settings.railBedFill.internal.getItem() instanceof BlockItem blockItem ? blockItem.getBlock() : null;
    }

    /** Whether the block at pos holds up track: sturdy on top, IR rail, or (counting the bed fill) free for the fill. */
    private boolean isSupported(Level level, BlockPos pos, boolean countFill) {
        BlockState state = level.getBlockState(pos);
        return state.isFaceSturdy(level, pos, Direction.UP) || isRail(state)
                || countFill && bedFillBlock() != null && isReplaceable(state);
    }

    private static boolean isReplaceable(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    private static boolean isRail(BlockState state) {
        return state.getBlock() == IRBlocks.BLOCK_RAIL || state.getBlock() == IRBlocks.BLOCK_RAIL_GAG;
    }

    protected static BlockPos blockPos(Vec3i cell) {
        return new BlockPos(cell.x, cell.y, cell.z);
    }

    /** The horizontal unit step of a compass yaw (South 0, East 90, North 180, West 270), as {x, z}. */
    protected static double[] heading(double yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new double[] {Math.sin(radians), Math.cos(radians)};
    }
}
