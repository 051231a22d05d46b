// Stand-in for Minecraft's Level: blocks read and written through its chunks (loaded on access), block entities,
// heightmaps, time and weather, entities by id, sounds and level events played (recorded; nothing renders them).
// Holds only what Railways Untold calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public abstract class Level implements LevelAccessor {
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, new net.minecraft.resources.ResourceLocation("overworld"));
    public static final net.minecraft.resources.ResourceKey<Level> NETHER = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, new net.minecraft.resources.ResourceLocation("the_nether"));
    public static final net.minecraft.resources.ResourceKey<Level> END = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, new net.minecraft.resources.ResourceLocation("the_end"));
    /** Flag bits of setBlock: 1 updates neighbours, 2 sends the change to clients. */
    public static final int UPDATE_CLIENTS = 2, UPDATE_ALL = 3;

    private final boolean clientSide;
    protected long gameTime;
    protected long dayTime;
    protected boolean thundering;
    private final java.util.Map<Integer, net.minecraft.world.entity.Entity> entitiesById = new java.util.concurrent.ConcurrentHashMap<>();
    /** Sounds played, as {sound id, x, y, z}; nothing plays them here. */
    private final List<String> playedSounds = new ArrayList<>();
    /** Level events (sounds and particles) played, as {type, x, y, z, data}; nothing renders them here. */
    private final List<int[]> levelEvents = new ArrayList<>();

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public boolean isClientSide() { return clientSide; }

    public abstract net.minecraft.world.level.chunk.ChunkSource getChunkSource();

    public abstract net.minecraft.resources.ResourceKey<Level> dimension();

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.OVERWORLD; }

    @javax.annotation.Nullable
    public net.minecraft.server.MinecraftServer getServer() { return null; }

    @Override
    public int getMinBuildHeight() { return dimensionType().minY(); }

    @Override
    public int getHeight() { return dimensionType().height(); }

    /** The chunk, loaded (generated first if new) when it is not. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return getChunkSource().getChunk(chunkX, chunkZ, true);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int chunkX, int chunkZ) { return getChunkSource().hasChunk(chunkX, chunkZ); }

    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return net.minecraft.world.level.block.Blocks.VOID_AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    /** Sets the block (loading its chunk); false when outside the build height or already that block. */
    @Override
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        net.minecraft.world.level.block.state.BlockState old = getChunkAt(pos).setBlockState(pos, state, false);
        if (old == null) return false;
        if ((flags & UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** Tells clients the block changed; the in-process client reads the server's blocks, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {}

    @Override
    @javax.annotation.Nullable
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }

    /** The first free y above the top block of the heightmap's kind (loading the chunk). */
    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    /** Night from dusk (13000) to dawn (23000) of the day cycle. */
    public boolean isNight() {
        long t = dayTime % 24000L;
        return t >= 13000L && t < 23000L;
    }

    public boolean isThundering() { return thundering; }

    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        entitiesById.put(entity.getId(), entity);
        return true;
    }

    public void removeEntity(net.minecraft.world.entity.Entity entity) { entitiesById.remove(entity.getId()); }

    @javax.annotation.Nullable
    public net.minecraft.world.entity.Entity getEntity(int id) { return entitiesById.get(id); }

    public void playSound(@javax.annotation.Nullable net.minecraft.world.entity.player.Player player, BlockPos pos,
                          net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playedSounds.add(sound.location() + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    public List<String> getPlayedSounds() { return playedSounds; }

    /** Walks the ray in short steps and reports the first block whose kind stops it (or a miss at the end). */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom(), to = context.getTo();
        net.minecraft.world.phys.Vec3 delta = to.subtract(from);
        double length = delta.length();
        BlockPos previous = BlockPos.containing(from);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (i > 0 && pos.equals(previous)) continue;
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            boolean hitsBlock = context.block() == ClipContext.Block.OUTLINE || context.block() == ClipContext.Block.VISUAL
                    ? !state.isAir() && state.getFluidState().isEmpty() || state.blocksMotion() : state.blocksMotion();
            boolean hitsFluid = context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
            if (hitsBlock || hitsFluid) {
                net.minecraft.core.Direction face = net.minecraft.core.Direction.getNearest(
                        previous.getX() - pos.getX(), previous.getY() - pos.getY(), previous.getZ() - pos.getZ());
                if (i == 0) face = net.minecraft.core.Direction.getNearest(-delta.x, -delta.y, -delta.z);
                return new net.minecraft.world.phys.BlockHitResult(at, face, pos, i == 0);
            }
            previous = pos;
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
    }

    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }

    /** The biome at the position. */
    public abstract net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos);

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvents.add(new int[] {type, pos.getX(), pos.getY(), pos.getZ(), data});
    }

    public List<int[]> getLevelEvents() { return levelEvents; }
}
