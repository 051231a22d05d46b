/*
 * Lays track with CreateTrackBackend in a fake level and inspects Create's global railway state to
 * check that the placements form one connected TrackGraph. Networks and trains live in
 * Create.RAILWAYS, static state shared by every test, so each test clears it before placing track.
 * freshLevel also makes Create the active backend and loads the chunks the track crosses.
 * Connectivity is judged by reachable, a breadth-first walk over graph connections. Nodes are
 * found by exact TrackNodeLocation coordinates, so the expected half-block and block-edge
 * positions are part of what is checked.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackPropagator;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.DiagonalPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Track laid by the Create backend is wired into Create's track graph as it goes. */
class CreateTrackGraphTest {

    @Test
    void straightThenCurveEndUpAsOneConnectedGraph() {
        ServerLevel level = freshLevel();
        CreateTrackBackend backend = new CreateTrackBackend();
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(20, 64, 0), c = new BlockPos(30, 64, 10);

        assertTrue(backend.placeStraight(level, a, b, Direction.EAST, null, false).success);
        BezierConnectionResult curve = backend.placeCurve(level,
            BezierPlacementRequest.builder(b, c, Direction.EAST, Direction.SOUTH).build());
        assertTrue(curve.success);

        // A single network after both placements means the curve joined the straight's graph
        // instead of starting a second one.
        assertEquals(1, Create.RAILWAYS.trackNetworks.size());
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        // The straight's outer node is on block a's west edge (x 0), centred on z (0.5).
        TrackNode from = graph.locateNode(new TrackNodeLocation(0, 64, 0.5).in(level));
        // The curve arrives at c (30,64,10) heading south, so its far node is centred on x (30.5)
        // and sits on the block's south edge (z 11).
        TrackNode to = graph.locateNode(new TrackNodeLocation(30.5, 64, 11).in(level));
        assertNotNull(from, "node at the straight's outer end");
        assertNotNull(to, "node past the curve's end block");
        assertTrue(reachable(graph, from, to));

        // Create's own propagator, run over the placed blocks alone, finds the same nodes.
        Set<TrackNodeLocation> wired = new HashSet<>(graph.getNodes());
        // The graph is cleared and rebuilt by Create's own propagator from a single placed block.
        // It must find the same set of node locations, showing that the backend's direct wiring
        // matches what Create derives from the blocks.
        Create.RAILWAYS.cleanUp();
        TrackPropagator.onRailAdded(level, a, level.getBlockState(a));
        assertEquals(1, Create.RAILWAYS.trackNetworks.size());
        assertEquals(wired, new HashSet<>(Create.RAILWAYS.trackNetworks.values().iterator().next().getNodes()));
    }

    /** A curve between two adjacent blocks has no length: it adds no edge from a node to itself. */
    @Test
    void curveBetweenAdjacentBlocksAddsNoEdgeToItself() {
        ServerLevel level = freshLevel();
        CreateTrackBackend backend = new CreateTrackBackend();
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(20, 64, 0);
        assertTrue(backend.placeStraight(level, a, b, Direction.EAST, null, false).success);
        assertTrue(backend.placeCurve(level,
            BezierPlacementRequest.builder(b, b.east(), Direction.EAST, Direction.EAST).build()).success);
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        assertTrue(graph.getEdges().stream().noneMatch(e -> e.node1 == e.node2));
    }

    @Test
    void nextStraightFromARunsEndJoinsItWhileATrainIsParkedOnTheGraph() {
        // This level is built without freshLevel, so Create is not made the active backend here;
        // the backend instance is called directly.
        Create.init();
        Create.RAILWAYS.cleanUp();
        ServerLevel level = new ServerLevel(null);
        // Chunks x 0 to 3 at z 0 cover blocks x 0 to 63, enough for the run from 2 to 41.
        for (int cx = 0; cx <= 3; cx++) level.getChunk(cx, 0);
        CreateTrackBackend backend = new CreateTrackBackend();
        BlockPos a = new BlockPos(2, 64, 5), b = new BlockPos(20, 64, 5), c = new BlockPos(40, 64, 5);
        assertTrue(backend.placeStraight(level, a, b, Direction.EAST, null, false).success);
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        // A parked train (not navigating) must not keep the next run from splitting into the graph.
        Train parked = new Train(UUID.randomUUID(), null, graph, List.of(), List.of(), false);
        // The train is put in the static trains map so the next placement sees it, and the map is
        // cleared at the end so later tests do not.
        Create.RAILWAYS.trains.put(parked.id, parked);

        assertTrue(backend.placeStraight(level, b, c, Direction.EAST, null, false).success);
        assertEquals(1, Create.RAILWAYS.trackNetworks.size());
        // graph is the object fetched before the second run was placed, so the new run must have
        // been added to that same graph. Its far node at x 41 must be reachable from the first
        // run's start node at x 2.
        assertTrue(reachable(graph, graph.locateNode(new TrackNodeLocation(2, 64, 5.5).in(level)),
            graph.locateNode(new TrackNodeLocation(41, 64, 5.5).in(level))));
        Create.RAILWAYS.trains.clear();
    }

    @Test
    void slopedDiagonalRunIsOneCurveBetweenDiagonalBlocksJoinedToTheFlatRun() {
        ServerLevel level = freshLevel();
        CreateTrackBackend backend = new CreateTrackBackend();
        // c lies 20 blocks further along the diagonal and one block lower, so the second placement
        // is sloped.
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(10, 64, 10), c = new BlockPos(30, 63, 30);
        assertTrue(backend.placeDiagonal(level, a, b, DiagonalDirection.SOUTHEAST, null).success);

        DiagonalPlacementResult sloped = backend.placeDiagonal(level, b, c, DiagonalDirection.SOUTHEAST, null);
        assertTrue(sloped.success);
        assertEquals(c, sloped.endpoint);
        // Both ends carry the same diagonal track state, and the sloped section is stored as one
        // bezier connection from b to c.
        assertEquals(level.getBlockState(b), level.getBlockState(c), "diagonal track at both ends");
        assertTrue(CreateTrackUtil.getBezierConnections(level.getBlockEntity(b)).containsKey(c));
        assertEquals(1, Create.RAILWAYS.trackNetworks.size());
        TrackGraph graph = Create.RAILWAYS.trackNetworks.values().iterator().next();
        // Diagonal nodes sit on block corners: (0,0) at a, and (31,31) at the outer corner of c,
        // one block past it on each axis.
        assertTrue(reachable(graph, graph.locateNode(new TrackNodeLocation(0, 64, 0).in(level)),
            graph.locateNode(new TrackNodeLocation(31, 63, 31).in(level))));
    }

    /** A level with its chunks around the origin loaded, an empty railway, and Create the active backend. */
    private static ServerLevel freshLevel() {
        // Clears Create's static networks so graphs from earlier tests do not count toward the
        // single-network checks.
        Create.init();
        Create.RAILWAYS.cleanUp();
        TrackBackends.register("create", "create", CreateTrackBackend::new);
        // initialize is called so calls that go through TrackBackends reach Create.
        TrackBackends.initialize(new MinecraftServer(0L, null));
        ServerLevel level = new ServerLevel(null);
        // Chunks -1 to 3 on each axis cover blocks -16 to 63.
        for (int cx = -1; cx <= 3; cx++) {
            for (int cz = -1; cz <= 3; cz++) level.getChunk(cx, cz);
        }
        return level;
    }

    private static boolean reachable(TrackGraph graph, TrackNode from, TrackNode to) {
        // from is not added to seen, so it may be queued once more if a cycle leads back to it.
        // Every other node is queued at most once, so the walk always ends.
        Set<TrackNode> seen = new HashSet<>();
        Deque<TrackNode> queue = new ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            TrackNode node = queue.poll();
            // Nodes are compared by identity, so to must be the instance that locateNode returned
            // from this same graph.
            if (node == to) return true;
            for (TrackNode next : graph.getConnectionsFrom(node).keySet()) {
                if (seen.add(next)) queue.add(next);
            }
        }
        return false;
    }
}
