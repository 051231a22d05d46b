// Stand-in for UMC's World. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.mod.world;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import cam72cam.mod.block.BlockEntity;
import cam72cam.mod.math.Vec3i;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** UMC's view of a Minecraft level. */
public class World {
    private static final Map<Level, World> WORLDS = new WeakHashMap<>();

    public final Level internal;

    private World(Level internal) {
        this.internal = internal;
    }

    public static synchronized World get(Level level) {
        return WORLDS.computeIfAbsent(level, World::new);
    }

    /** The block entity at pos when it is of the given class; null otherwise or where the chunk is not loaded. */
    @Nullable
    public <T> T getBlockEntity(Vec3i pos, Class<T> cls) {
        BlockPos blockPos = new BlockPos(pos.x, pos.y, pos.z);
        if (!internal.hasChunkAt(blockPos)) {
            return null;
        }
        net.minecraft.world.level.block.entity.BlockEntity entity = internal.getBlockEntity(blockPos);
        return cls.isInstance(entity) ? cls.cast(entity) : null;
    }

    /** Removes the block at pos (and its block entity, which is told it broke). */
    public void setToAir(Vec3i pos) {
        BlockPos blockPos = new BlockPos(pos.x, pos.y, pos.z);
        net.minecraft.world.level.block.entity.BlockEntity entity = internal.getBlockEntity(blockPos);
        internal.setBlock(blockPos, Blocks.AIR.defaultBlockState(), 3);
        internal.removeBlockEntity(blockPos);
        if (entity instanceof BlockEntity umcEntity) {
            umcEntity.onBreak();
        }
    }
}
