// Stand-in for UMC's BlockEntity. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.mod.block;

import cam72cam.mod.math.Vec3i;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A UMC mod's block entity, kept in the level as the Minecraft block entity at its position. */
public abstract class BlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Vec3i getPos() {
        return new Vec3i(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
    }

    /** Called once the block holding this entity has been removed from the world. */
    public void onBreak() {
    }
}
