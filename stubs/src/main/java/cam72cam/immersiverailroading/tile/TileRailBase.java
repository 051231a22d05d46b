// Stand-in for Immersive Railroading's TileRailBase. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.tile;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.IRBlocks;
import cam72cam.immersiverailroading.library.TrackItems;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.block.BlockEntity;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tile of one cell of a track piece: it knows the cell of the piece's parent tile and, where the
 * piece was laid over other rail, that rail's info. Breaking any cell breaks the whole piece.
 */
public abstract class TileRailBase extends BlockEntity {
    private final Vec3i parent;
    @Nullable
    private final RailInfo replaced;

    protected TileRailBase(BlockPos pos, BlockState state, Vec3i parent, @Nullable RailInfo replaced) {
        super(IRBlocks.RAIL_TILE, pos, state);
        this.parent = parent;
        this.replaced = replaced;
    }

    /** The cell of the piece's parent tile. */
    public Vec3i getParent() {
        return parent;
    }

    /** The info of the rail this cell was laid over, or null. */
    @Nullable
    public RailInfo getReplaced() {
        return replaced;
    }

    /** The piece's parent tile, or null when it is gone. */
    @Nullable
    public TileRail getParentTile() {
        return level == null ? null : World.get(level).getBlockEntity(parent, TileRail.class);
    }

    /** The turnout this cell belongs to, or null when its piece is no switch. */
    @Nullable
    public TileRail findSwitchParent() {
        TileRail piece = getParentTile();
        return piece != null && piece.info.settings.type == TrackItems.SWITCH ? piece : null;
    }

    @Override
    public void onBreak() {
        if (level != null && getParentTile() != null) {
            World.get(level).setToAir(parent);
        }
    }
}
