// Stand-in for Minecraft's ServerLevel: a level of a server, its chunks generated from a seeded ChunkGenerator
// (or read back from its chunk folder once saved), its saved data, players, structures, forced chunks and spawn point. Holds only what Railways Untold calls.
package net.minecraft.server.level;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;
    @Nullable
    private final net.minecraft.server.MinecraftServer server;
    private final net.minecraft.resources.ResourceKey<Level> dimension;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final net.minecraft.world.level.StructureManager structureManager;
    private final java.util.List<ServerPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = it.unimi.dsi.fastutil.longs.LongSets.synchronize(new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
    @Nullable
    private BlockPos spawnPos;
    /** Chunks within this many chunks of a player are loaded as the level ticks. */
    private int viewDistance = 4;

    /** A standalone overworld with seed 0 whose saved data lives in dataFolder (in memory only when it is null). */
    public ServerLevel(@Nullable Path dataFolder) {
        this(null, Level.OVERWORLD, 0L, dataFolder);
    }

    /** A level of the server (null for a level on its own) generated from the seed; saved data in dataFolder, or in memory. */
    public ServerLevel(@Nullable net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<Level> dimension,
                       long seed, @Nullable Path dataFolder) {
        this(server, dimension, seed, dataFolder, null);
    }

    /** As above, its chunks saved to and read back from chunkFolder (kept in memory only when it is null). */
    public ServerLevel(@Nullable net.minecraft.server.MinecraftServer server, net.minecraft.resources.ResourceKey<Level> dimension,
                       long seed, @Nullable Path dataFolder, @Nullable Path chunkFolder) {
        super(false);
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator(seed);
        this.chunkSource = new ServerChunkCache(this, generator, chunkFolder);
        this.structureManager = new net.minecraft.world.level.StructureManager(generator);
    }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public net.minecraft.resources.ResourceKey<Level> dimension() { return dimension; }

    @Override
    @Nullable
    public net.minecraft.server.MinecraftServer getServer() { return server; }

    public long getSeed() { return seed; }

    public net.minecraft.world.level.StructureManager structureManager() { return structureManager; }

    /** The chunk generated up to the status. A chunk not loaded, asked below FULL, stays unloaded: it comes back
     *  holding only its structure start, as a proto-chunk at STRUCTURE_STARTS does. */
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.ChunkStatus status) {
        net.minecraft.world.level.chunk.LevelChunk loaded = chunkSource.getChunkNow(chunkX, chunkZ);
        if (loaded != null || status.isOrAfter(net.minecraft.world.level.chunk.ChunkStatus.FULL)) {
            return loaded != null ? loaded : getChunk(chunkX, chunkZ);
        }
        net.minecraft.world.level.chunk.LevelChunk proto =
                new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
        net.minecraft.world.level.levelgen.structure.StructureStart start = chunkSource.getGenerator().getStructureStart(proto.getPos());
        if (start.isValid()) proto.setStartForStructure(start.getStructure(), start);
        return proto;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return server != null ? server.registryAccess() : net.minecraft.data.registries.VanillaRegistries.createLookup();
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiomeAt(pos.getX(), pos.getZ());
    }

    /** The spawn point: set, or the land column nearest the origin (searched outwards), on top of the ground. */
    public BlockPos getSharedSpawnPos() {
        if (spawnPos == null) {
            net.minecraft.world.level.chunk.ChunkGenerator g = chunkSource.getGenerator();
            for (int r = 0; r <= 4096 && spawnPos == null; r += 16) {
                for (int i = -r; i <= r && spawnPos == null; i += 16) {
                    for (int[] c : new int[][] {{i, -r}, {i, r}, {-r, i}, {r, i}}) {
                        int h = g.terrainHeight(c[0], c[1]);
                        if (h >= g.getSeaLevel()) {
                            spawnPos = new BlockPos(c[0], h + 1, c[1]);
                            break;
                        }
                    }
                }
            }
            if (spawnPos == null) spawnPos = new BlockPos(0, g.getSeaLevel(), 0);
        }
        return spawnPos;
    }

    public java.util.List<ServerPlayer> players() { return players; }

    /** Adds the player to this level (and its entities). */
    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        removeEntity(player);
    }

    /** Whether entities at the position tick: its chunk is loaded. */
    public boolean isPositionEntityTicking(BlockPos pos) { return hasChunkAt(pos); }

    /** Keeps the chunk loaded (loading it now) or releases it. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (forced) chunkSource.getChunk(chunkX, chunkZ, true);
        return changed;
    }

    /** Called at the start and end of every level tick (the loader's stand-in fills them, as Fabric's mixins do). */
    public static final java.util.List<java.util.function.Consumer<ServerLevel>> START_TICK_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final java.util.List<java.util.function.Consumer<ServerLevel>> END_TICK_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Called when a chunk of a server level loads or unloads. */
    public static final java.util.List<java.util.function.BiConsumer<ServerLevel, net.minecraft.world.level.chunk.LevelChunk>> CHUNK_LOAD_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Called when the server has loaded the level (as Fabric's ServerWorldEvents.LOAD; Create loads its railway here). */
    public static final java.util.List<java.util.function.Consumer<ServerLevel>> LOAD_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** One game tick: time moves on, chunks around players load, the tick hooks run. */
    public void tick() {
        START_TICK_HOOKS.forEach(h -> h.accept(this));
        gameTime++;
        dayTime++;
        for (ServerPlayer player : players) {
            int cx = net.minecraft.util.Mth.floor(player.getX()) >> 4, cz = net.minecraft.util.Mth.floor(player.getZ()) >> 4;
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) chunkSource.getChunk(cx + dx, cz + dz, true);
            }
        }
        END_TICK_HOOKS.forEach(h -> h.accept(this));
    }

    /** Writes the level's changed chunks and its dirty saved data. */
    public void save() {
        chunkSource.save();
        dataStorage.save();
    }

    /** Sets the game time (the server reads it back from its level data on a restart). */
    public void setGameTime(long time) { this.gameTime = time; }

    private int sleepingPlayers;

    /** Counts the players asleep, as the night-skip check does. */
    public void updateSleepingPlayerList() {
        sleepingPlayers = (int) players.stream().filter(net.minecraft.world.entity.LivingEntity::isSleeping).count();
    }

    /** Tells the six neighbours that the block at pos changed, so they update their shape (girders reconnect). */
    public void blockUpdated(BlockPos pos, net.minecraft.world.level.block.Block block) {
        net.minecraft.world.level.block.state.BlockState changed = getBlockState(pos);
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            BlockPos neighbourPos = pos.relative(dir);
            net.minecraft.world.level.block.state.BlockState neighbour = getBlockState(neighbourPos);
            net.minecraft.world.level.block.state.BlockState updated = neighbour.updateShape(dir.getOpposite(), changed, this, neighbourPos, pos);
            if (updated != neighbour) setBlock(neighbourPos, updated, 2);
        }
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
