/*
 * Drives the deferred work that repairs or finishes track over server ticks. GraphRepairQueue
 * reruns graph building once a repair's chunks are loaded and drops the repair after MAX_ATTEMPTS
 * requeues. DeferredConnectionManager wires a curve once its end block entity appears,
 * DeferredTunnelFinisher finishes a tunnel slice once its chunk loads, and GraphMaintenanceManager
 * merges redundant straight nodes and sweeps graphs in batches. The tests advance the level by
 * ticks before each processing pass. The graph tests first clear Create.RAILWAYS and the static
 * queues so earlier tests leave nothing behind.
 */
package com.prilevik.railwaysuntold.worldgen.integration.deferred;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateTrackBackend;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.DirectGraphConnector;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The graph repair queue, deferred curve wiring and graph maintenance over Create's track graph. */
class GraphRepairAndMaintenanceTest {

    private static ServerLevel loadedLevel(MinecraftServer server) {
        com.prilevik.railwaysuntold.util.core.SystemStateManager.markServerStarting(); // the server is running
        ServerLevel level = server.overworld();
        // Loads a 9 by 9 chunk square, blocks -64 to 79 on each axis.
        for (int cx = -4; cx <= 4; cx++) {
            for (int cz = -4; cz <= 4; cz++) level.getChunk(cx, cz);
        }
        return level;
    }

    private static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }

    @Test
    void queuedRepairRunsWhenItsChunksAreLoadedAndIsDroppedAfterItsAttempts() {
        Create.init();
        Create.RAILWAYS.cleanUp();
        GraphRepairQueue.clearQueue();
        ServerLevel level = loadedLevel(new MinecraftServer(1L, null));
        // Ten straight track blocks are set without any graph, and the railway was just cleared,
        // so the only network afterwards comes from the repair.
        for (int x = 0; x <= 9; x++) {
            level.setBlock(new BlockPos(x, 64, 0), CreateTrackUtil.getStraightTrack(Direction.EAST), 3);
        }

        // Loaded chunks, no train near: the propagator is run at the anchor and the track gets its graph.
        GraphRepairQueue.enqueue(level, new BlockPos(0, 64, 0), new BlockPos(9, 64, 0), "test");
        GraphRepairQueue.processPendingRepairs(level);
        assertEquals(0, GraphRepairQueue.pendingRepairs());
        assertEquals(1, Create.RAILWAYS.trackNetworks.size());
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        // The run covers x 0 to 9, so its east node is on block 9's east edge at x 10, centred on
        // z.
        assertNotNull(graph.locateNode(new TrackNodeLocation(10, 64, 0.5).in(level)));
        assertEquals(GraphRepairQueue.RepairAction.REQUEUE, GraphRepairQueue.decideRepair(true, false, 0),
            "a train nearby holds the repair back");

        // Chunks that never load: requeued each pass, then dropped after its attempts.
        GraphRepairQueue.enqueue(level, new BlockPos(5000, 64, 5000), null, "unloaded");
        // The repair survives MAX_ATTEMPTS passes and is dropped on the pass after, so it gets
        // exactly that many requeues.
        for (int pass = 0; pass < GraphRepairQueue.MAX_ATTEMPTS; pass++) {
            tick(level, 100);
            GraphRepairQueue.processPendingRepairs(level);
            assertEquals(1, GraphRepairQueue.pendingRepairs());
        }
        tick(level, 100);
        GraphRepairQueue.processPendingRepairs(level);
        assertEquals(0, GraphRepairQueue.pendingRepairs());
    }

    /** A curve whose end block has no track block entity yet waits in the queue and is wired once it has one. */
    @Test
    void curveWaitsForItsEndsBlockEntityAndIsWiredOnceThere() {
        Create.init();
        Create.RAILWAYS.cleanUp();
        MinecraftServer server = new MinecraftServer(1L, null);
        ServerLevel level = loadedLevel(server);
        TrackBackends.register("create", "create", CreateTrackBackend::new);
        TrackBackends.initialize(server);
        BlockPos start = new BlockPos(0, 64, 0), end = new BlockPos(10, 64, 10);
        // HAS_BE is set but the block entity is removed, so the end looks like track yet has no
        // TrackBlockEntity for the curve to attach to.
        BlockState endTrack = CreateTrackUtil.getStraightTrack(Direction.SOUTH).setValue(TrackBlock.HAS_BE, true);
        level.setBlock(end, endTrack, 3);
        level.removeBlockEntity(end);

        // Placement reports success even though wiring is deferred; only the start's connection
        // map shows the curve is not joined yet.
        assertTrue(TrackBackends.placeCurve(level,
            BezierPlacementRequest.builder(start, end, Direction.EAST, Direction.SOUTH).build()).success);
        assertFalse(CreateTrackUtil.getBezierConnections(level.getBlockEntity(start)).containsKey(end), "not wired yet");

        // Adding the block entity by hand, then ticking and processing, lets the manager finish,
        // after which both ends list each other.
        level.setBlockEntity(new TrackBlockEntity(end, endTrack));
        tick(level, 20);
        DeferredConnectionManager.processPending(server);
        assertTrue(CreateTrackUtil.getBezierConnections(level.getBlockEntity(start)).containsKey(end));
        assertTrue(CreateTrackUtil.getBezierConnections(level.getBlockEntity(end)).containsKey(start));
        assertEquals(1, Create.RAILWAYS.trackNetworks.size());
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        // The curve leaves start heading east, so its node is on block 0's east edge (x 1),
        // centred on z. It arrives at end heading south, so its node is centred on x (10.5) on the
        // end block's north edge (z 10).
        TrackNode from = graph.locateNode(new TrackNodeLocation(1, 64, 0.5).in(level));
        // A direct connection between the two nodes shows the curve became one edge.
        assertTrue(graph.getConnectionsFrom(from).containsKey(graph.locateNode(new TrackNodeLocation(10.5, 64, 10).in(level))));
    }

    /** A tunnel slice whose chunks are not loaded is polled once a pass: it still waits after half a minute. */
    @Test
    void aTunnelSliceWaitsForItsChunksAndIsFinishedOnceTheyLoad() {
        MinecraftServer server = new MinecraftServer(1L, null);
        ServerLevel level = server.overworld();
        BlockPos track = new BlockPos(5000, 150, 5000); // in chunk (312, 312), not loaded
        DeferredTunnelFinisher.queueSegment(level, track, new Vec3(0, 0, 1), 0, RailwaysUntoldConfig.getDefault());
        // Sixty passes of ten ticks each make 600 ticks with the chunk unloaded.
        for (int pass = 0; pass < 60; pass++) {
            tick(level, 10);
            DeferredTunnelFinisher.processPending(server);
        }
        // Chunk (312, 312) holds block (5000, 5000), since 5000 divided by 16 rounds down to 312.
        level.getChunk(312, 312);
        tick(level, 10);
        DeferredTunnelFinisher.processPending(server);
        // The light is expected at one block above the vertical expansion counted from the track,
        // with the expansion treated as at least 1.
        BlockPos light = track.above(Math.max(1, RailwaysUntoldConfig.getVerticalExpansion()) + 1);
        assertTrue(level.getBlockState(light).is(Blocks.GLOWSTONE));
    }

    @Test
    void maintenanceMergesARedundantStraightNode() {
        Create.init();
        Create.RAILWAYS.cleanUp();
        GraphMaintenanceManager.reset();
        MinecraftServer server = new MinecraftServer(1L, null);
        ServerLevel level = loadedLevel(server);
        // Two abutting runs leave a pass-through node at x = 6, off the native pitch.
        assertTrue(DirectGraphConnector.connectStraightDirect(level, new BlockPos(1, 64, 0), new BlockPos(5, 64, 0), Direction.EAST));
        assertTrue(DirectGraphConnector.connectStraightDirect(level, new BlockPos(6, 64, 0), new BlockPos(9, 64, 0), Direction.EAST));
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        TrackNodeLocation joint = new TrackNodeLocation(6, 64, 0.5).in(level);
        assertNotNull(graph.locateNode(joint));

        tick(level, 20);
        GraphMaintenanceManager.onServerTickImpl(server);

        // After the maintenance pass the joint is gone and the outer nodes at x 1 and x 10 are
        // directly connected, so the two edges became one.
        assertNull(graph.locateNode(joint));
        TrackNode west = graph.locateNode(new TrackNodeLocation(1, 64, 0.5).in(level));
        TrackNode east = graph.locateNode(new TrackNodeLocation(10, 64, 0.5).in(level));
        assertTrue(graph.getConnectionsFrom(west).containsKey(east));
    }

    /** Overlapping graphs past the pairs one sweep checks are probed by a later sweep. */
    @Test
    void islandSweepGoesOnWhereTheLastOneStopped() {
        Create.init();
        Create.RAILWAYS.cleanUp();
        GraphRepairQueue.clearQueue();
        GraphMaintenanceManager.reset();
        MinecraftServer server = new MinecraftServer(1L, null);
        ServerLevel level = loadedLevel(server);
        // Rows are 6 blocks apart in z, from -60 to 78, and each holds a run from x -60 to -50
        // that touches no other run.
        for (int k = 0; k < 24; k++) { // 24 graphs apart from each other
            BlockPos west = new BlockPos(-60, 64, -60 + 6 * k);
            assertTrue(DirectGraphConnector.connectStraightDirect(level, west, west.relative(Direction.EAST, 10), Direction.EAST));
        }
        // The last two graphs lie side by side; the first has a track block at its west end.
        assertTrue(DirectGraphConnector.connectStraightDirect(level, new BlockPos(10, 64, 0), new BlockPos(20, 64, 0), Direction.EAST));
        assertTrue(DirectGraphConnector.connectStraightDirect(level, new BlockPos(10, 64, 2), new BlockPos(20, 64, 2), Direction.EAST));
        level.setBlock(new BlockPos(10, 64, 0), CreateTrackUtil.getStraightTrack(Direction.EAST), 3);
        // 24 separate rows plus the pair make 26 networks, so none of them merged on placement.
        assertEquals(26, Create.RAILWAYS.trackNetworks.size());

        // After 1200 ticks the first sweep ends before reaching the pair. A further 600 ticks
        // bring a second sweep that resumes where the first stopped and queues one repair for the
        // pair.
        tick(level, 1200);
        GraphMaintenanceManager.onServerTickImpl(server);
        assertEquals(0, GraphRepairQueue.pendingRepairs(), "the first sweep stops before the last pair");
        tick(level, 600);
        GraphMaintenanceManager.onServerTickImpl(server);
        assertEquals(1, GraphRepairQueue.pendingRepairs(), "the next sweep probes it");
    }
}
