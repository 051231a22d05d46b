/*
 * Checks that stopping a server and starting a new one on the same temporary folder brings back
 * the edited chunks, Create's track graph and the mod's saved heads, and that a head then keeps
 * laying track. It also checks that a survey still computing off-thread when a server stops is
 * never handed to the next server. start() builds a server on the shared folder, loads the chunks
 * around the track, loads the mod's data pack from the test classpath and fires Fabric's starting
 * and started events. tickUntilMoved drives ticks until a head's position changes. The server
 * field always holds the latest server, so the @AfterEach hook stops whichever one is current.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.worldgen.head.HeadSaveData;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionQueueSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionSegmentSpec;
import com.prilevik.railwaysuntold.worldgen.survey.SurveyManager;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A restart as the host does it: the server stops (saving), a new server starts on the same world folder,
 * and the world (its changed chunks), Create's railway and the mod's heads are what they were.
 */
class WorldRestartTest {

    /**
     * Every server in both tests is built with this seed, so terrain generated after a restart
     * comes from the same generator as before it.
     */
    private static final long SEED = 2L;
    /**
     * The second test flattens the land to grass at this height. ORIGIN sits one block above it (y
     * 70) at x -600, z -120, inside the flattened patch of x -640..-481 and z -160..-81.
     */
    private static final int GROUND = 69;
    private static final BlockPos ORIGIN = new BlockPos(-600, GROUND + 1, -120);

    /**
     * JUnit supplies a fresh folder for each test. Every server in a test shares it, which is what
     * lets a restarted server read back what the stopped one saved.
     */
    @TempDir
    Path dir;
    /**
     * Tests overwrite this field when they start a new server, so they stop the previous server
     * themselves before replacing it.
     */
    private MinecraftServer server;

    @AfterEach
    void stop() {
        // Null when a test failed before it created any server.
        if (server != null) server.stopServer();
    }

    /** Starts a server on the folder with the mod's data, as the host does; the land around the track loads. */
    private ServerLevel start() throws Exception {
        // Opening the same folder again is what makes this a restart rather than a new world.
        server = new MinecraftServer(SEED, dir);
        // Chunks x -40..-30 and z -10..-6 cover blocks x -640..-465 and z -160..-81. That is the
        // whole flattened patch plus the run east of ORIGIN, which lies in chunk (-38, -8).
        for (int cx = -40; cx <= -30; cx++) {
            for (int cz = -10; cz <= -6; cz++) server.overworld().getChunk(cx, cz);
        }
        // The mod's resource root is the folder that holds fabric.mod.json on the test classpath.
        // It is then used as the only server data pack.
        Path modRoot = Path.of(getClass().getResource("/fabric.mod.json").toURI()).getParent();
        MultiPackResourceManager modData = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modRoot));
        server.setResourceManager(modData);
        // join() blocks until every Fabric reload listener has finished with the pack, so the data
        // is loaded before the lifecycle events fire.
        ResourceManagerHelper.get(PackType.SERVER_DATA).reload(modData).join();
        // Starting is fired before started, matching the host's order, so mod listeners subscribed
        // to these events run on the new server.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server.overworld();
    }

    /**
     * Looks the head up again on every call instead of caching it, so after a restart it reads the
     * new server's head.
     */
    private TrackExpansionHead head(ServerLevel level, UUID id) {
        return TrackPlacerRegistry.get(level).getHeadManager().getHead(id);
    }

    /** Ticks until the head moved on from where it is (its route is built off-thread first), at most 20 s. */
    private BlockPos tickUntilMoved(ServerLevel level, UUID id) throws InterruptedException {
        BlockPos from = head(level, id).getPosition();
        // Uses a wall-clock limit of 20 000 ms. The assertion inside the loop fails the test once
        // the limit passes, rather than looping forever.
        long deadline = System.currentTimeMillis() + 20_000;
        while (head(level, id).getPosition().equals(from)) {
            assertTrue(System.currentTimeMillis() < deadline, "the head did not move on from " + from);
            server.tickServer();
            // Sleeps briefly between ticks to give the off-thread route computation time to
            // finish.
            Thread.sleep(2);
        }
        return head(level, id).getPosition();
    }

    /**
     * Create.RAILWAYS is a static field, so this union of every graph's nodes reads global state
     * rather than anything tied to one level.
     */
    private static Set<TrackNodeLocation> nodes() {
        Set<TrackNodeLocation> nodes = new HashSet<>();
        Create.RAILWAYS.trackNetworks.values().forEach(graph -> nodes.addAll(graph.getNodes()));
        return nodes;
    }

    /**
     * Example: starting from ORIGIN (x -600), a spec labelled "...diverge" with boundsMin x -590
     * counts, while one with boundsMin x -610 does not.
     */
    private static boolean isDiverge(CompanionSegmentSpec.Pending pending, BlockPos from) {
        return pending.spec().label().endsWith("diverge") && pending.spec().boundsMin().getX() >= from.getX();
    }

    @Test
    void aSurveyStillComputingWhenTheServerStopsIsNotHandedToTheNextServer() throws Exception {
        ModTestHost.init();
        // Built directly rather than through start(), with no data pack or lifecycle events. It
        // only has to exist so it can be stopped while the survey runs.
        server = new MinecraftServer(SEED, dir);
        // computing signals that the task has started. release keeps the task spinning until after
        // the stop, so the server stops in the middle of the computation.
        CountDownLatch computing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean handedBack = new AtomicBoolean();
        SurveyManager.submit("old world", () -> {
            computing.countDown();
            while (release.getCount() > 0) Thread.onSpinWait();
            return "old";
        }, result -> handedBack.set(true));
        // Waits until the task thread is actually inside the computation.
        computing.await();
        server.stopServer();
        // The task is released only after its server is gone, so its result arrives with no server
        // to receive it.
        release.countDown();
        start();
        // Fifty ticks about 10 ms apart give any stray result roughly half a second to be
        // delivered.
        for (int i = 0; i < 50; i++) {
            server.tickServer();
            Thread.sleep(10);
        }
        assertFalse(handedBack.get(), "the old world's survey reached the new server");
        // The finished survey must not linger in the queue either.
        assertEquals(0, SurveyManager.pendingCount());
    }

    @Test
    void trackGraphAndHeadsComeBackAndTheHeadCarriesOn() throws Exception {
        ModTestHost.init();
        server = new MinecraftServer(SEED, dir);
        ServerLevel level = server.overworld();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // For each column, writes from 4 below the lower of terrain top and GROUND up to the
        // higher of the two. Example: with top 75 it writes y 65..75, giving dirt at 65..68, grass
        // at 69 and air at 70..75. Flag 2 sends the change to clients without neighbour updates.
        for (int x = -640; x < -480; x++) {
            for (int z = -160; z < -80; z++) {
                int top = level.getChunkSource().getGenerator().terrainHeight(x, z);
                for (int y = Math.min(top, GROUND) - 4; y <= Math.max(top, GROUND); y++) {
                    level.setBlock(p.set(x, y, z), y > GROUND ? Blocks.AIR.defaultBlockState()
                        : y == GROUND ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState(), 2);
                }
            }
        }
        // This head only ever exists as saved data. The first server never runs it, and the
        // restarted server loads it from disk.
        TrackExpansionHead saved = new TrackExpansionHead(UUID.randomUUID(), 1, ORIGIN, Direction.EAST);
        TrackPlacementSavedData data = TrackPlacementSavedData.get(level);
        data.markInitiated(Direction.EAST);
        data.setHeads(List.of(HeadSaveData.fromHead(saved)), 2);
        // The stop saves the flattened chunks and the placement data that the next start() reads
        // back.
        server.stopServer();
        level = start();
        // ORIGIN.below() is y 69, which equals GROUND and so should be grass.
        assertTrue(level.getBlockState(ORIGIN.below()).is(Blocks.GRASS_BLOCK), "the flattened land was saved and read back");

        BlockPos end = tickUntilMoved(level, saved.getHeadId());
        assertTrue(end.getX() > ORIGIN.getX() + 16, "the head laid track before the restart");
        // Records that a diverge was queued at or east of ORIGIN before the second stop.
        assertTrue(CompanionQueueSavedData.get(level).getPending().stream().anyMatch(queued -> isDiverge(queued, ORIGIN)),
            "its companion run left the primary track");
        // Snapshot of every graph node, compared against the graph after the next restart.
        Set<TrackNodeLocation> before = nodes();
        assertFalse(before.isEmpty());
        server.stopServer();

        level = start();
        assertTrue(level.getBlockState(ORIGIN).is(AllBlocks.TRACK) && level.getBlockState(end).is(AllBlocks.TRACK),
            "the placed track is back");
        assertEquals(before, nodes(), "Create's graph is back as it was");
        // The head must resume from the exact block where it stopped, not from ORIGIN.
        assertEquals(end, head(level, saved.getHeadId()).getPosition(), "the head is back where it stopped");

        BlockPos next = tickUntilMoved(level, saved.getHeadId());
        assertTrue(next.getX() > end.getX() && level.getBlockState(next).is(AllBlocks.TRACK), "the head carried on: " + next);
        // No new diverge is queued at or east of end. The companion run queued in the first leg
        // continues instead of starting over.
        assertFalse(CompanionQueueSavedData.get(level).getPending().stream().anyMatch(queued -> isDiverge(queued, end)),
            "the running companion run goes on beside the track, not from it again");
        // Finds a graph that contains every node from before the restart. The result is null if
        // those nodes are spread across graphs or missing.
        TrackGraph joined = Create.RAILWAYS.trackNetworks.values().stream()
            .filter(graph -> graph.getNodes().containsAll(before)).findFirst().orElse(null);
        assertNotNull(joined, "the old track is still one graph");
        // A strictly larger node count shows the new track merged into the restored graph rather
        // than forming its own.
        assertTrue(joined.getNodes().size() > before.size(), "the new track joined the restored graph");
    }
}
