// Stand-in for Minecraft's server main, as the stand-in host's start: it does the host's part for a Fabric mod and
// no more. It reads fabric.mod.json, creates and runs the main entrypoints, starts a server with a seeded overworld,
// runs the reload listeners over the mods' data, fires server start, then does what a player does with a Track
// Generator (places it, then the server ticks) and prints what came of it.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.station.GlobalStation;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.networking.NetworkManager;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private Main() {}

    /**
     * Options: --seed N, --ticks N, --world DIR (a new temporary folder by default), --mod ID (put another mod in the
     * mods folder), --autoload MINUTES (launch flags that arm the mod's managed autoload session, so heads grow
     * without a player walking along), --tps N (ticks per second, 20 as in the game; 0 ticks as fast as it can).
     */
    public static void main(String[] args) throws Exception {
        long seed = 12345;
        int ticks = 2400;
        Path world = null;
        String autoloadMinutes = null;
        int tps = 20;
        // Options are read as flag and value pairs, an unknown flag throws, and a lone last flag
        // is skipped; the game's server parses options with jopt-simple, takes its seed from
        // server.properties rather than a flag, and has flags such as --nogui.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--seed" -> seed = Long.parseLong(args[i + 1]);
                case "--ticks" -> ticks = Integer.parseInt(args[i + 1]);
                case "--world" -> world = Path.of(args[i + 1]);
                case "--mod" -> FabricLoader.getInstance().setModLoaded(args[i + 1], true);
                case "--autoload" -> autoloadMinutes = args[i + 1];
                case "--tps" -> tps = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (world == null) world = Files.createTempDirectory("railwaysuntold-world");
        System.setProperty("fabric.gameDir", world.toString());
        if (autoloadMinutes != null) {
            // The mod's own managed autoload session (its soak diagnostics' launch flags).
            System.setProperty("railwaysuntold.soakDiagnostics", "true");
            System.setProperty("railwaysuntold.soakMinutes", autoloadMinutes);
            System.setProperty("railwaysuntold.soakDiagnosticsDir", world.resolve("soak-anomalies").toString());
        }

        boolean restart = Files.isDirectory(world.resolve("data"));
        // Here the server's main finds mods itself, by scanning the classpath for fabric.mod.json,
        // and runs their main entrypoints; in the game, Fabric Loader finds the mods.
        List<Path> modRoots = loadMods();
        MinecraftServer server = new MinecraftServer(seed, world);
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, modRoots);
        server.setResourceManager(resources);
        ResourceManagerHelper.get(PackType.SERVER_DATA).reload(resources).join();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        ServerLevel level = server.overworld();
        ServerPlayer player = join(server, level);
        if (restart) {
            // The world was played before: the player rejoins it and the mod carries on from its saved data.
            System.out.printf("Seed %d: world %s loaded again; ticking %d times%n", seed, world, ticks);
        } else {
            // Unlike the game's server, which waits for players, this start puts a Track Generator
            // in the player's hand and uses it on the ground under spawn, facing south.
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level.getSharedSpawnPos()).below();
            ItemStack generator = new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation("railwaysuntold", "track_generator")));
            player.setItemInHand(InteractionHand.MAIN_HAND, generator);
            player.setPos(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() - 2.5);
            player.setYRot(Direction.SOUTH.toYRot());
            generator.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
            System.out.printf("Seed %d: a Track Generator placed on %s, facing %s; ticking %d times%n",
                    seed, ground.above().toShortString(), player.getDirection(), ticks);
        }

        long started = System.nanoTime();
        long nextTick = started;
        // This loop runs a fixed number of ticks and then stops, where the game's server ticks
        // until it is halted; at 20 tps each step adds 50,000,000 ns, and with --tps 0 it adds
        // nothing, so nothing sleeps.
        for (int t = 0; t < ticks && server.isRunning(); t++) {
            server.tickServer();
            // As the game's server loop: a tick every 1/tps s, so work off the server thread keeps its pace.
            nextTick += tps > 0 ? 1_000_000_000L / tps : 0;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.out.printf("Ticked %d times in %.1f s%n", server.getTickCount(), (System.nanoTime() - started) / 1e9);
        // The game's server prints no such report; this one counts create and immersiverailroading
        // blocks in loaded chunks and lists graphs, stations, trains and saved heads.
        report(level, world);
        server.stopServer();
    }

    /** Reads each fabric.mod.json on the classpath, runs its main entrypoints, and returns the mods' roots (their data). */
    private static List<Path> loadMods() throws Exception {
        List<Path> roots = new ArrayList<>();
        Enumeration<URL> manifests = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (manifests.hasMoreElements()) {
            URL url = manifests.nextElement();
            JsonObject manifest;
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                manifest = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String root = url.toString().substring(0, url.toString().length() - "fabric.mod.json".length());
            roots.add(Path.of(new java.net.URI(root.startsWith("jar:") ? root.substring(4, root.indexOf("!/")) : root)));
            FabricLoader.getInstance().setModLoaded(manifest.get("id").getAsString(), true);
            System.out.println("Loading mod " + manifest.get("id").getAsString() + " " + manifest.get("version").getAsString());
            JsonObject entrypoints = manifest.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                ModInitializer init = (ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
                init.onInitialize();
            }
        }
        return roots;
    }

    /** A player joins, with their client in this process, as in single-player. */
    private static ServerPlayer join(MinecraftServer server, ServerLevel level) {
        ServerPlayer player = new ServerPlayer(level);
        server.getPlayerList().placeNewPlayer(player);
        LocalPlayer client = new LocalPlayer(level);
        client.setUUID(player.getUUID());
        Minecraft.getInstance().player = client;
        Minecraft.getInstance().level = level;
        NetworkManager.connect(player, client);
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
        return player;
    }

    private static void report(ServerLevel level, Path world) throws Exception {
        Map<String, Integer> blocks = new TreeMap<>();
        for (LevelChunk chunk : level.getChunkSource().getLoadedChunks()) {
            for (int y = level.getMinBuildHeight(); y < level.getMinBuildHeight() + level.getHeight(); y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlockState(x, y, z);
                        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                        if (id.getNamespace().equals("create") || id.getNamespace().equals("immersiverailroading")) {
                            blocks.merge(id.toString(), 1, Integer::sum);
                        }
                    }
                }
            }
        }
        System.out.println("Loaded chunks: " + level.getChunkSource().getLoadedChunksCount());
        System.out.println("Rail blocks placed: " + blocks);
        double length = 0;
        int nodes = 0, edges = 0;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            nodes += graph.getNodes().size();
            for (TrackEdge edge : graph.getEdges()) {
                length += edge.getLength();
                edges++;
            }
        }
        System.out.printf("Track graphs: %d, nodes %d, edges %d, track length %.0f blocks%n",
                Create.RAILWAYS.trackNetworks.size(), nodes, edges, length);
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            for (GlobalStation station : graph.getPoints(GlobalStation.class)) {
                System.out.println("Station \"" + station.name + "\" at " + station.blockEntityPos);
            }
        }
        for (Train train : Create.RAILWAYS.trains.values()) {
            System.out.println("Train " + (train.name == null ? train.id : train.name.getString()) + ": "
                    + train.carriages.size() + " carriage(s), speed " + train.speed);
        }
        level.getDataStorage().save();
        Path heads = world.resolve("data").resolve("railwaysuntold_track_placement.dat");
        if (Files.exists(heads)) {
            ListTag list = NbtIo.readCompressed(heads.toFile()).getCompound("data").getList("heads", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag head = list.getCompound(i);
                int[] pos = head.getIntArray("pos");
                System.out.printf("Head %d: at %d %d %d heading %s%s%n", head.getInt("headNumber"), pos[0], pos[1], pos[2],
                        Direction.from3DDataValue(head.getInt("dir")), head.getBoolean("complete") ? ", complete" : "");
            }
        }
    }
}
