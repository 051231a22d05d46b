/*
 * Tests village location and head targeting on worlds built from a fixed seed. Villages must be
 * found from structure placement alone without generating chunks, sorted nearest first, recorded
 * as discovered, and given the same ids on a fresh world. Heads must claim distinct free villages
 * ahead of them and drop built or missing ones. VillageApproachRule, run through decide(), must
 * pick straight runs, curves, diagonal crossings or deferrals depending on where the head stands
 * relative to its station, approach waypoint and coarse route, and on which chunks are loaded. The
 * VillageLocator cache is cleared after each test.
 */
package com.prilevik.railwaysuntold.worldgen.village;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.network.RailNetwork;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decision.DeciderContext;
import com.prilevik.railwaysuntold.worldgen.placement.decision.VillageApproachRule;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.terrain.StructureDetector;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Village location and head assignment on a seeded stand-in world. */
class VillageTargetingTest {
    /**
     * The overworld and the nether world, which uses SEED + 1, are both derived from this seed, so
     * each call to world() places the same structures.
     */
    private static final long SEED = 4242L;
    private final RailwaysUntoldConfig config = RailwaysUntoldConfig.getDefault();

    @AfterEach
    void forgetCaches() {
        VillageLocator.clearCache();
    }

    /**
     * Each call makes a new level with no loaded chunks and its own saved data, so tests don't
     * share loaded terrain or assignments.
     */
    private static ServerLevel world() {
        return new ServerLevel(null, Level.OVERWORLD, SEED, null);
    }

    @Test
    void villagesAreLocatedFromTheSeedWithoutLoadingChunksAndKeepTheirIds() {
        ServerLevel level = world();
        BlockPos spawn = level.getSharedSpawnPos();
        // The search radius is given in blocks around spawn.
        List<VillageInfo> found = VillageLocator.findVillagesInRadius(level, spawn, 1500);

        assertTrue(found.size() >= 3, "the seeded world has villages near spawn: " + found);
        // Checked before any chunk is requested, this proves the villages come from structure
        // placement and not from generated terrain.
        assertEquals(0, level.getChunkSource().getLoadedChunksCount(), "locating generates no chunk");
        for (int i = 0; i < found.size(); i++) {
            VillageInfo village = found.get(i);
            assertTrue(level.getChunkSource().getGenerator().getStructureStart(new ChunkPos(village.center)).isValid());
            PredictedVillageLayout layout = VillageLayoutPredictor.predict(level, new ChunkPos(village.center));
            // The centre must lie inside the predicted layout's block bounds on both X and Z.
            assertTrue(layout.totalBounds().minX() <= village.center.getX() && village.center.getX() <= layout.totalBounds().maxX()
                && layout.totalBounds().minZ() <= village.center.getZ() && village.center.getZ() <= layout.totalBounds().maxZ());
            // Each village is compared with the one before it, so the whole list must be in order
            // of non-decreasing horizontal distance from spawn.
            if (i > 0) {
                assertTrue(DirectionUtil.horizontalDistance(spawn, found.get(i - 1).center)
                    <= DirectionUtil.horizontalDistance(spawn, village.center), "nearest first");
            }
        }
        assertTrue(VillageTargetingSavedData.get(level).getDiscoveredVillages().keySet()
            .containsAll(found.stream().map(v -> v.villageId).toList()), "found villages are recorded as discovered");

        // The cache is cleared and a new level with the same seed is built, so matching ids show
        // they come from the seed and not from cached objects.
        VillageLocator.clearCache();
        ServerLevel again = world();
        assertEquals(found.stream().map(v -> v.villageId).toList(),
            VillageLocator.findVillagesInRadius(again, spawn, 1500).stream().map(v -> v.villageId).toList());
        // Looking a village up by id on the first level gives back the village found at that id.
        assertEquals(found.get(0).center, VillageLocator.getVillageById(level, found.get(0).villageId).center);
    }

    @Test
    void aVillagesStructureIsFoundInItsOwnDimensionOnly() {
        // The structure detector keeps its own cache, cleared both before and after so no other
        // test's results enter or leave this one.
        StructureDetector.clearCache();
        ServerLevel level = world();
        ServerLevel nether = new ServerLevel(null, Level.NETHER, SEED + 1, null);
        BlockPos center = VillageLocator.findVillagesInRadius(level, level.getSharedSpawnPos(), 1500).get(0).center;
        ChunkPos chunk = new ChunkPos(center);
        // The same chunk coordinates are loaded in both dimensions, so only the dimension differs
        // between the two checks that follow.
        level.getChunk(chunk.x, chunk.z);
        nether.getChunk(chunk.x, chunk.z);
        // The area is the single block column at the village centre.
        assertTrue(StructureDetector.hasAnyRegisteredStructuresInArea(level, center.getX(), center.getZ(), center.getX(), center.getZ()));
        assertFalse(StructureDetector.hasAnyRegisteredStructuresInArea(nether, center.getX(), center.getZ(), center.getX(), center.getZ()));
        StructureDetector.clearCache();
    }

    @Test
    void headsClaimTheNearestFreeVillageAheadAndNeverShareOne() {
        ServerLevel level = world();
        VillageTargetingSavedData data = VillageTargetingSavedData.get(level);
        BlockPos spawn = level.getSharedSpawnPos();
        // Both heads start at spawn heading east, so they see the same villages in the same order.
        TrackExpansionHead first = new TrackExpansionHead(UUID.randomUUID(), 1, spawn, Direction.EAST);
        TrackExpansionHead second = new TrackExpansionHead(UUID.randomUUID(), 2, spawn, Direction.EAST);

        assertTrue(VillageHeadAssigner.assignVillage(first, level, config));
        // The second head can't take the first head's village because the assignment tracker
        // already holds it, so it must get another.
        assertTrue(VillageHeadAssigner.assignVillage(second, level, config));
        UUID a = first.getVillageState().getTargetVillageId();
        UUID b = second.getVillageState().getTargetVillageId();
        assertNotEquals(a, b);
        assertTrue(data.getAssignmentTracker().isAssignedTo(a, first.getHeadId()));

        // Rebuilds the choice the first head should make: villages within the assigner's radius,
        // kept if they are not behind spawn going east and at least the minimum distance from
        // spawn. The first one left is the nearest, because the list is sorted by distance.
        VillageInfo expected = VillageLocator.findVillagesInRadius(level, spawn, VillageHeadAssigner.VILLAGE_SEARCH_RADIUS).stream()
            .filter(v -> DirectionUtil.isNotBehind(spawn, v.center, Direction.EAST))
            .filter(v -> DirectionUtil.horizontalDistance(v.center, spawn) >= config.VILLAGE_MIN_DISTANCE_FROM_SPAWN)
            .findFirst().orElseThrow();
        assertEquals(expected.villageId, a, "the first head gets the nearest village ahead");
        // Assignment also fills in the station target and the predicted layout.
        assertNotNull(first.getVillageState().getStationTarget());
        assertNotNull(first.getVillageState().getPrecomputedLayout());

        // A village that got its station is skipped, and the graph sees the legacy attempt.
        data.getAttemptedTracker().markVillageAttempted(b, AttemptedVillageTracker.AttemptReason.STATION_PLACED);
        // Marking the attempt in the village saved data is enough for RailNetwork to report the
        // village as built.
        assertTrue(RailNetwork.get(level).isVillageBuilt(b));
        // The second head must move off b, and it can't take a, which the first head still holds.
        VillageHeadAssigner.reassignVillage(second, level, config);
        UUID c = second.getVillageState().getTargetVillageId();
        assertNotNull(c);
        assertNotEquals(a, c);
        assertNotEquals(b, c);
        // Reassignment frees b in the assignment tracker as well as in the head's own state.
        assertFalse(data.getAssignmentTracker().isVillageAssigned(b));
    }

    @Test
    void aVanishedVillageIsMarkedAttemptedAndTheHeadReassigned() {
        ServerLevel level = world();
        BlockPos spawn = level.getSharedSpawnPos();
        VillageInfo phantom = phantomVillageEastOf(level, spawn);
        VillageTargetingSavedData data = VillageTargetingSavedData.get(level);
        // The phantom is recorded as discovered, so it is known by id even though the world holds
        // no structure for it.
        data.recordDiscovered(phantom);
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, spawn, Direction.EAST);
        // The assignment is made in both places the rule later reads: the tracker and the head's
        // village state, with no layout or waypoint.
        data.getAssignmentTracker().assignVillage(phantom.villageId, head.getHeadId());
        head.getVillageState().assignVillage(phantom, spawn, null, new StationPlan(phantom.center, Direction.EAST), null);

        DeciderContext ctx = new DeciderContext(head, spawn, Direction.EAST, null, level, config, 64);
        // The rule returns an empty Optional when the target doesn't exist. Its side effects,
        // checked below, are marking the village DOES_NOT_EXIST, releasing it, and running the
        // reassign callback passed to the rule.
        assertTrue(new VillageApproachRule(VillageHeadAssigner::reassignVillage).decide(ctx).isEmpty());

        assertEquals(AttemptedVillageTracker.AttemptReason.DOES_NOT_EXIST,
            data.getAttemptedTracker().getAttemptedVillages().get(phantom.villageId));
        assertTrue(RailNetwork.get(level).isVillageAttempted(phantom.villageId), "the graph sees the attempt");
        assertFalse(data.getAssignmentTracker().isVillageAssigned(phantom.villageId));
        UUID next = head.getVillageState().getTargetVillageId();
        assertNotNull(next, "the head was reassigned");
        assertNotEquals(phantom.villageId, next);
        // The new target must be a village that lookup by id can find in this world.
        assertNotNull(VillageLocator.getVillageById(level, next));
        assertTrue(data.getAssignmentTracker().isAssignedTo(next, head.getHeadId()));
    }

    /**
     * Where the straight line to the station crosses the village, the head keeps to its coarse route unsteered; once
     * that route has ended behind it, a head well beside its axis crosses over on a diagonal.
     */
    @Test
    void headKeepingTheCoarseRoutePastItsVillageIsNotSteeredIntoIt() {
        ServerLevel level = world();
        VillageInfo village = targetableVillage(level);
        // The station sits on the village's east block edge at the centre's Z, with Y fixed at 70.
        BlockPos station = new BlockPos(bounds(level, village).maxX(), 70, village.center.getZ());
        // The start is 110 blocks west of the station and 6 south, so a straight line east toward
        // the station runs across the village.
        BlockPos start = station.offset(-110, 0, 6);
        TrackExpansionHead head = approaching(level, village, start, Direction.EAST, station, null);
        // The coarse route ends at the station, so it is still ahead of the head.
        head.getTerrainPlanState().setCoarseRoute(new CoarseRoute(List.of(), station, List.of()));

        // An empty decision leaves placement to the next rule, and the head keeps its target and
        // coarse route.
        assertTrue(decide(level, head, start, Direction.EAST).isEmpty(), "the terrain planner follows the coarse route");
        assertEquals(village.villageId, head.getVillageState().getTargetVillageId());
        assertNotNull(head.getTerrainPlanState().getCoarseRoute());

        // This head is 30 blocks north of the station's line, its chunks are loaded, and its
        // coarse route ends 20 blocks west of it, behind it.
        BlockPos beside = station.offset(-110, 0, -30);
        loadChunks(level, beside, station);
        TrackExpansionHead passed = approaching(level, village, beside, Direction.EAST, station, null);
        passed.recordStraight(64);
        passed.getTerrainPlanState().setCoarseRoute(new CoarseRoute(List.of(), beside.relative(Direction.WEST, 20), List.of()));
        PlacementDecision across = decide(level, passed, beside, Direction.EAST).orElseThrow();
        assertEquals(PlacementDecision.Type.DIAGONAL_ENTRY, across.getType());
        // Positive Z is south, so a larger Z moves from 30 north back toward the station's line.
        assertTrue(across.getEndpoint(beside, Direction.EAST).getZ() > beside.getZ(), "toward the axis");
    }

    /**
     * Far off, a head is brought onto its approach axis: crossing toward it, the head runs in straight until its
     * turn lands on the axis, or, too near for that, turns on a tighter curve that lands there; running along its
     * approach well beside the axis, it crosses over on a diagonal, also as it nears the approach waypoint. A turn or
     * crossing whose chunks are not loaded waits for them and is made once they are.
     */
    @Test
    void aHeadFarOffIsBroughtOntoItsApproachAxis() {
        ServerLevel level = world();
        VillageInfo village = targetableVillage(level);
        // The station is on the village's west block edge, and the approach waypoint is 150 blocks
        // further west on the same line of Z.
        BlockPos station = new BlockPos(bounds(level, village).minX(), 70, village.center.getZ());
        BlockPos waypoint = station.relative(Direction.WEST, 150);
        // Heading SOUTH from 80 blocks north of the axis, the head must come down 80 blocks and
        // then turn onto the axis.
        BlockPos crossing = waypoint.offset(-240, 0, -80);
        BlockPos beside = waypoint.offset(-50, 0, 40);
        // Loads the corridor from 300 blocks west of the waypoint to the waypoint and from 80
        // north to 60 south of the axis, plus a two-chunk margin, which takes in crossing, near
        // and beside.
        loadChunks(level, waypoint.offset(-300, 0, -80), waypoint.offset(0, 0, 60));

        TrackExpansionHead head = approaching(level, village, crossing, Direction.SOUTH, station, waypoint);
        PlacementDecision runIn = decide(level, head, crossing, Direction.SOUTH).orElseThrow();
        BlockPos turnAt = runIn.getEndpoint(crossing, Direction.SOUTH);
        assertEquals(PlacementDecision.Type.BEZIER, runIn.getType());
        assertEquals(crossing.getX(), turnAt.getX());
        // The run-in stops one maximum curve radius short of the axis, so a curve of that radius
        // ends on it. If the radius were R, turnAt would be R blocks north of the waypoint's Z.
        assertEquals(waypoint.getZ() - RailwaysUntoldConfig.getMaxCurveRadius(), turnAt.getZ());
        PlacementDecision turn = decide(level, head, turnAt, Direction.SOUTH).orElseThrow();
        assertEquals(PlacementDecision.Type.CURVE, turn.getType());
        assertEquals(waypoint.getZ(), turn.getEndpoint(turnAt, Direction.SOUTH).getZ(), "on the approach axis");
        // Only 25 blocks north of the axis, the head can't run in first, so a single tighter curve
        // must still end on the axis.
        BlockPos near = waypoint.offset(-240, 0, -25);
        PlacementDecision tighter = decide(level, approaching(level, village, near, Direction.SOUTH, station, waypoint),
            near, Direction.SOUTH).orElseThrow();
        assertEquals(PlacementDecision.Type.CURVE, tighter.getType());
        assertEquals(waypoint.getZ(), tighter.getEndpoint(near, Direction.SOUTH).getZ(), "on the approach axis");

        // Heading EAST 40 blocks south of the axis and 50 blocks short of the waypoint, the head
        // must cross over northward.
        TrackExpansionHead along = approaching(level, village, beside, Direction.EAST, station, waypoint);
        along.recordStraight(64);
        PlacementDecision across = decide(level, along, beside, Direction.EAST).orElseThrow();
        assertEquals(PlacementDecision.Type.DIAGONAL_ENTRY, across.getType());
        assertTrue(across.getEndpoint(beside, Direction.EAST).getZ() < beside.getZ(), "toward the axis");

        // Where a move's chunks are not loaded (they reach beside the corridor loaded ahead), it waits for them.
        ServerLevel bare = world();
        VillageInfo same = targetableVillage(bare);
        TrackExpansionHead waiting = approaching(bare, same, beside, Direction.EAST, station, waypoint);
        waiting.recordStraight(64);
        assertEquals(PlacementDecision.Type.DIAGONAL_ENTRY, onceItsChunksLoad(bare, waiting, beside, Direction.EAST).getType());
        // 35 blocks north of the axis, heading SOUTH, the expected curve comes only after a DEFER
        // for its chunks.
        BlockPos shortOfAxis = waypoint.offset(-240, 0, -35);
        assertEquals(PlacementDecision.Type.CURVE, onceItsChunksLoad(bare,
            approaching(bare, same, shortOfAxis, Direction.SOUTH, station, waypoint), shortOfAxis, Direction.SOUTH).getType());
    }

    /**
     * Lined up with its station and nothing to steer, the head runs straight on to where the station is set up, also
     * where the village is built up to its edge beside the runway; beside its station, it steers no further.
     */
    @Test
    void aHeadNearItsStationGoesOnToTheStationSetup() {
        ServerLevel level = world();
        // Arriving EAST, the runway lies south of the village: one whose buildings reach its southern chunk edge.
        VillageInfo village = targetableVillage(level, v -> bounds(level, v).maxZ() >= (chunks(level, v).maxChunkZ() << 4) + 14);
        ChunkBounds chunks = chunks(level, village);
        // The station position comes from the same edge finder the runway uses, given the
        // predicted layout's chunk bounds.
        BlockPos station = VillageEdgeFinder.findStationZone(level, new VillageBounds(chunks.minChunkX(), chunks.maxChunkX(),
            chunks.minChunkZ(), chunks.maxChunkZ()), Direction.EAST).stationPosition;
        BlockPos start = station.relative(Direction.WEST, 100);
        loadChunks(level, start, station);
        TrackExpansionHead head = approaching(level, village, start, Direction.EAST, station, null);
        head.getTerrainPlanState().setCoarseRoute(new CoarseRoute(List.of(), station, List.of()));

        // With a coarse route to the station and the head on the station's Z, the move must run
        // straight east and stop short of the station, within 80 blocks of it.
        BlockPos end = decide(level, head, start, Direction.EAST).orElseThrow().getEndpoint(start, Direction.EAST);
        assertEquals(start.getZ(), end.getZ(), "straight on");
        assertTrue(end.atY(station.getY()).distManhattan(station) < 80 && end.getX() < station.getX(), "within station setup: " + end);

        // This head is 12 blocks north of the line and has no coarse route, so the rule must steer
        // it south without going past the station setup.
        BlockPos beside = start.offset(0, 0, -12);
        BlockPos steered = decide(level, approaching(level, village, beside, Direction.EAST, station, null), beside,
            Direction.EAST).orElseThrow().getEndpoint(beside, Direction.EAST);
        assertTrue(steered.getZ() > beside.getZ(), "toward the station");
        // The endpoint must stay 60 to 80 blocks from the station by Manhattan distance, so the
        // head is steered but not yet at the station.
        assertTrue(steered.distManhattan(station) < 80 && steered.distManhattan(station) >= 60, "not past the station setup: " + steered);
    }

    /** The seed's nearest village far enough from spawn to be a target. */
    private VillageInfo targetableVillage(ServerLevel level) {
        // Because the located list is sorted by distance, the first match is the nearest;
        // orElseThrow fails the test when none qualifies.
        return targetableVillage(level, v -> true);
    }

    private VillageInfo targetableVillage(ServerLevel level, Predicate<VillageInfo> which) {
        BlockPos spawn = level.getSharedSpawnPos();
        return VillageLocator.findVillagesInRadius(level, spawn, 1500).stream()
            .filter(v -> DirectionUtil.horizontalDistance(v.center, spawn) >= config.VILLAGE_MIN_DISTANCE_FROM_SPAWN)
            .filter(which).findFirst().orElseThrow();
    }

    /**
     * Each call predicts the layout again from the village's centre chunk; totalBounds is in
     * blocks, while chunkBounds below is in chunks.
     */
    private static BoundingBox bounds(ServerLevel level, VillageInfo village) {
        return VillageLayoutPredictor.predict(level, new ChunkPos(village.center)).totalBounds();
    }

    private static ChunkBounds chunks(ServerLevel level, VillageInfo village) {
        return VillageLayoutPredictor.predict(level, new ChunkPos(village.center)).chunkBounds();
    }

    /** A head at {@code start} sent to the village, its station at {@code station} arriving EAST. */
    private static TrackExpansionHead approaching(ServerLevel level, VillageInfo village, BlockPos start, Direction dir,
                                                  BlockPos station, BlockPos waypoint) {
        // Whatever direction the head runs, its station plan arrives EAST. The waypoint may be
        // null, which means no approach waypoint.
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, start, dir);
        head.getVillageState().assignVillage(village, start, VillageLayoutPredictor.predict(level, new ChunkPos(village.center)),
            new StationPlan(station, Direction.EAST), waypoint);
        return head;
    }

    private Optional<PlacementDecision> decide(ServerLevel level, TrackExpansionHead head, BlockPos at, Direction dir) {
        // A new rule is built on each call, with the assigner's reassign method as the callback
        // used when a target is lost.
        return new VillageApproachRule(VillageHeadAssigner::reassignVillage)
            .decide(new DeciderContext(head, at, dir, null, level, config, 64));
    }

    /** The head, with none of the chunks around it loaded, waits for some; the decision it makes once they are. */
    private PlacementDecision onceItsChunksLoad(ServerLevel level, TrackExpansionHead head, BlockPos at, Direction dir) {
        PlacementDecision wait = decide(level, head, at, dir).orElseThrow();
        // The first decision must be DEFER. Every chunk it lists is then loaded, so the second
        // decision is made with the chunks it asked for.
        assertEquals(PlacementDecision.Type.DEFER, wait.getType());
        wait.getDeferredChunks().forEach(chunk -> level.getChunk(chunk.x, chunk.z));
        return decide(level, head, at, dir).orElseThrow();
    }

    private static void loadChunks(ServerLevel level, BlockPos a, BlockPos b) {
        // Loads every chunk in the rectangle spanned by the two positions, widened by two chunks
        // on each side. For X from -20 to 40, the chunks run from -2 to 2, so -4 to 4 are loaded.
        for (int cx = (Math.min(a.getX(), b.getX()) >> 4) - 2; cx <= (Math.max(a.getX(), b.getX()) >> 4) + 2; cx++)
            for (int cz = (Math.min(a.getZ(), b.getZ()) >> 4) - 2; cz <= (Math.max(a.getZ(), b.getZ()) >> 4) + 2; cz++)
                level.getChunk(cx, cz);
    }

    /** A village recorded in a grid cell east of spawn where the world has none. */
    private static VillageInfo phantomVillageEastOf(ServerLevel level, BlockPos spawn) {
        // Takes the placement of the first structure set the generator reports and expects it to
        // be a random-spread grid; any other placement type throws ClassCastException.
        RandomSpreadStructurePlacement grid = (RandomSpreadStructurePlacement) level.getChunkSource().getGeneratorState()
            .possibleStructureSets().get(0).value().placement();
        int spacing = grid.spacing();
        // The grid cell row is the spawn chunk divided by the spacing with floorDiv, so negative
        // chunks round down. The search walks east one cell at a time, starting one cell past
        // spawn's.
        int rz = Math.floorDiv(spawn.getZ() >> 4, spacing);
        for (int rx = Math.floorDiv(spawn.getX() >> 4, spacing) + 1; ; rx++) {
            ChunkPos cell = grid.getPotentialStructureChunk(level.getSeed(), rx * spacing, rz * spacing);
            // The loop has no bound; it returns at the first cell whose potential structure chunk
            // holds no valid structure start.
            if (!level.getChunkSource().getGenerator().getStructureStart(cell).isValid()) {
                return new VillageInfo(new BlockPos(cell.getMiddleBlockX(), 70, cell.getMiddleBlockZ()),
                    "village_plains", spacing, VillageLocator.VILLAGE_STRUCTURE_SET);
            }
        }
    }
}
