// Stand-in for Immersive Railroading's TileRailGag. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.immersiverailroading.tile;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.math.Vec3i;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The tile of a track piece's cell other than its parent's. */
public class TileRailGag extends TileRailBase {
    public TileRailGag(BlockPos pos, BlockState state, Vec3i parent, @Nullable RailInfo replaced) {
        super(pos, state, parent, replaced);
    }
}
