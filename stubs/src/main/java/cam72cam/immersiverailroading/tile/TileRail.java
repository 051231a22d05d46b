// Stand-in for Immersive Railroading's TileRail. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.tile;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.track.TrackBase;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.world.World;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The parent tile of a track piece, holding the piece's info. */
public class TileRail extends TileRailBase {
    public final RailInfo info;

    public TileRail(BlockPos pos, BlockState state, RailInfo info, @Nullable RailInfo replaced) {
        super(pos, state, new cam72cam.mod.math.Vec3i(pos.getX(), pos.getY(), pos.getZ()), replaced);
        this.info = info;
    }

    /** Breaks the piece's other cells (those whose parent is still this tile). */
    @Override
    public void onBreak() {
        if (level == null) {
            return;
        }
        World world = World.get(level);
        for (TrackBase track : info.getBuilder(world, getPos()).getTracksForRender()) {
            TileRailBase cell = world.getBlockEntity(track.getPos(), TileRailBase.class);
            if (cell != null && cell != this && getPos().equals(cell.getParent())) {
                world.setToAir(track.getPos());
            }
        }
    }
}
