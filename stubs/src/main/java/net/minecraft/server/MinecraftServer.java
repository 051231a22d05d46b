// Stand-in for Minecraft's MinecraftServer: its levels (a seeded overworld; its chunks and data kept in the world
// folder, its time and the host player's place in level.dat, all read back when a server starts on the same folder
// again), a tick loop with a tick count, the task queue behind execute, the player list, registries, data packs, and halting. Ticks fire Fabric's server tick events
// through the hooks below, which the loader's stand-in (Fabric) fills as Fabric's mixins hook the real server. Holds only what Railways Untold calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import net.minecraft.core.RegistryAccess;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements java.util.concurrent.Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Called at the start and end of every server tick, and when the server stops (stopping, then stopped). */
    public static final List<java.util.function.Consumer<MinecraftServer>> START_TICK_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final List<java.util.function.Consumer<MinecraftServer>> END_TICK_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final List<java.util.function.Consumer<MinecraftServer>> STOPPING_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final List<java.util.function.Consumer<MinecraftServer>> STOPPED_HOOKS = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess registryAccess = VanillaRegistries.createLookup();
    private ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of());
    private volatile boolean running = true;
    private boolean stopped;
    private int tickCount;
    private Thread serverThread = Thread.currentThread();

    @Nullable
    private final Path worldFolder;
    /** The host player as level.dat saved them (single-player keeps the host's data there), or null. */
    @Nullable
    private CompoundTag loadedPlayerTag;

    /**
     * A server with a seeded overworld; world data is kept under worldFolder (in memory only when it is null):
     * saved data in data/, chunks in region/, the time and the host player in level.dat. What was saved there is
     * loaded again.
     */
    public MinecraftServer(long seed, @Nullable Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed, worldFolder == null ? null : worldFolder.resolve("data"),
                worldFolder == null ? null : worldFolder.resolve("region")));
        Path levelData = worldFolder == null ? null : worldFolder.resolve("level.dat");
        if (levelData != null && Files.exists(levelData)) {
            try {
                CompoundTag data = NbtIo.readCompressed(levelData.toFile()).getCompound("Data");
                overworld().setGameTime(data.getLong("Time"));
                overworld().setDayTime(data.getLong("DayTime"));
                if (data.contains("Player")) loadedPlayerTag = data.getCompound("Player");
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + levelData, e);
            }
        }
        for (ServerLevel level : levels.values()) ServerLevel.LOAD_HOOKS.forEach(h -> h.accept(level));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** The host player saved in level.dat (their id, place and facing), for the player list to put them back; or null. */
    @Nullable
    public CompoundTag getLoadedPlayerTag() { return loadedPlayerTag; }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ResourceManager getResourceManager() { return resourceManager; }

    /** The data packs the server reads (the start hands it the mods' resources). */
    public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }

    public int getTickCount() { return tickCount; }

    /** Queues the task to run on the server thread at the start of the next tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the queued tasks, including ones they queue. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Server", e);
            }
        }
    }

    /** One server tick: queued tasks, then each level, with the start and end tick hooks around it. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        START_TICK_HOOKS.forEach(h -> h.accept(this));
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        END_TICK_HOOKS.forEach(h -> h.accept(this));
    }

    public boolean isRunning() { return running; }

    /** Asks the server to stop: the loop ends after the current tick. */
    public void halt(boolean waitForShutdown) {
        running = false;
        if (waitForShutdown && isSameThread()) stopServer();
    }

    /** Stops the server: stopping events, then every level's saved data is written. */
    public void stopServer() {
        if (stopped) return;
        running = false;
        STOPPING_HOOKS.forEach(h -> h.accept(this));
        saveAllChunks(true, true, true);
        stopped = true;
        STOPPED_HOOKS.forEach(h -> h.accept(this));
    }

    /** Writes every level's changed chunks and dirty saved data, and the time and the host player to level.dat. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) level.save();
        if (worldFolder == null) return true;
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        if (!playerList.getPlayers().isEmpty()) {
            ServerPlayer host = playerList.getPlayers().get(0);
            CompoundTag player = new CompoundTag();
            player.putUUID("UUID", host.getUUID());
            player.putDouble("X", host.getX());
            player.putDouble("Y", host.getY());
            player.putDouble("Z", host.getZ());
            player.putFloat("YRot", host.getYRot());
            data.put("Player", player);
        }
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            Files.createDirectories(worldFolder);
            NbtIo.writeCompressed(root, worldFolder.resolve("level.dat").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + worldFolder.resolve("level.dat"), e);
        }
        if (!suppressLogs) LOGGER.info("Saved the world in {}", worldFolder);
        return true;
    }
}
