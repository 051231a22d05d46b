package com.prilevik.railwaysuntold.worldgen.placement;

import static org.junit.jupiter.api.Assertions.*;

import cam72cam.immersiverailroading.library.TrackItems;
import cam72cam.immersiverailroading.tile.TileRail;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.blocks.network.LocationConnectorInitializer;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.registry.ModBlocks;
import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackendSavedData;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.head.ExpansionHeadManager;
import com.prilevik.railwaysuntold.worldgen.head.HeadSaveData;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.head.state.VillageTargetingState;
import com.prilevik.railwaysuntold.worldgen.integration.ir.IRTrackBackend;
import com.prilevik.railwaysuntold.worldgen.placement.decider.TrackPlacementConflictHandler;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageStationBuilder;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The placement core as the program runs it: the mod starts through its entrypoint, heads come back
 * from the saved data when the server starts (or from a Track Location Connector), and server ticks
 * grow them through the active backend (Create), on a world made for each case. Each rule case
 * checks what only that rule's decision does.
 */
class TrackExpansionTest {

    /** Seed 2: no structure near (-640, -128), where the tests flatten the land; a village at (-872, -440). */
    private static final long SEED = 2L;
    /**
     * Ground height of the flattened land. ORIGIN sits one block above it, on the grass.
     */
    private static final int GROUND = 69;
    private static final BlockPos ORIGIN = new BlockPos(-600, GROUND + 1, -120);
    private static final int STEP = TrackExpansionOrchestrator.STEP_INTERVAL_TICKS;

    @TempDir
    Path dir;
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() {
        ModTestHost.init();
    }

    @AfterEach
    void stop() {
        // Also clears the Immersive Railroading flag, which the IR cases set, so later cases run
        // on Create.
        if (server != null) server.stopServer();
        FabricLoader.getInstance().setModLoaded(IRTrackBackend.MOD_ID, false);
    }

    /** A server on the seed, its overworld flat grass at {@link #GROUND} over the given chunks. */
    private ServerLevel world(int minCx, int maxCx, int minCz, int maxCz) {
        // Create's railway state is global. It is cleared before each new server so one test's
        // track graph cannot satisfy another's assertions.
        Create.RAILWAYS.cleanUp();
        server = new MinecraftServer(SEED, dir);
        ServerLevel level = server.overworld();
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) flatten(level, cx, cz);
        }
        return level;
    }

    private static void flatten(ServerLevel level, int cx, int cz) {
        // Generates the chunk first so the blocks written below overwrite generated terrain.
        level.getChunk(cx, cz);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = cx * 16; x < cx * 16 + 16; x++) {
            for (int z = cz * 16; z < cz * 16 + 16; z++) {
                int top = level.getChunkSource().getGenerator().terrainHeight(x, z);
                // Covers 4 blocks below the lower of terrain and GROUND up to the higher of them.
                // For terrain 75: dirt at y 65 to 68, grass at 69, air from 70 to 75. For terrain
                // 60: dirt at y 56 to 68, grass at 69.
                for (int y = Math.min(top, GROUND) - 4; y <= Math.max(top, GROUND); y++) {
                    BlockState state = y > GROUND ? Blocks.AIR.defaultBlockState()
                        : y == GROUND ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.setBlock(p.set(x, y, z), state, 2);
                }
            }
        }
    }

    private static void fill(ServerLevel level, BlockPos from, BlockPos to, BlockState state) {
        for (int x = from.getX(); x <= to.getX(); x++) {
            for (int y = from.getY(); y <= to.getY(); y++) {
                for (int z = from.getZ(); z <= to.getZ(); z++) level.setBlock(new BlockPos(x, y, z), state, 2);
            }
        }
    }

    /** Saves the heads as a started network, then starts the server as the host does; returns the live heads. */
    private TrackExpansionHead[] start(ServerLevel level, TrackExpansionHead... heads) throws Exception {
        if (heads.length > 0) {
            TrackPlacementSavedData data = TrackPlacementSavedData.get(level);
            // Marks the network as started with the first head's direction. The next head number
            // is one past the count of heads passed in.
            data.markInitiated(heads[0].getInitialDirection());
            data.setHeads(Arrays.stream(heads).map(HeadSaveData::fromHead).toList(), heads.length + 1);
        }
        // The mod's data pack is the classpath directory that holds fabric.mod.json.
        Path modRoot = Path.of(getClass().getResource("/fabric.mod.json").toURI()).getParent();
        MultiPackResourceManager modData = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modRoot));
        server.setResourceManager(modData);
        ResourceManagerHelper.get(PackType.SERVER_DATA).reload(modData).join();
        // Fires starting, then started, in the order a server does.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        // The server start rebuilds heads from the saved data, so the live heads are looked up by
        // id. The objects passed in do not move.
        return Arrays.stream(heads)
            .map(h -> TrackPlacerRegistry.get(level).getHeadManager().getHead(h.getHeadId()))
            .toArray(TrackExpansionHead[]::new);
    }

    /**
     * Starts a head heading EAST at {@code passing} that has run far enough to branch, with the chunks of the free
     * village at (-872, -440) off to its north loaded (on Immersive Railroading when {@code ir}).
     */
    private TrackExpansionHead passingHead(ServerLevel level, BlockPos passing, boolean ir) throws Exception {
        // Chunks -56 to -48 by -30 to -15 are blocks x -896 to -769 and z -480 to -225, which
        // contain the village at (-872, -440).
        for (int cx = -56; cx <= -48; cx++) {
            for (int cz = -30; cz <= -15; cz++) level.getChunk(cx, cz);
        }
        TrackExpansionHead saved = head(passing, Direction.EAST);
        // Records a run of MIN_BLOCKS_BETWEEN_BRANCHES so the head may branch at once.
        saved.advanceTo(passing, Direction.EAST, null, ExpansionHeadManager.MIN_BLOCKS_BETWEEN_BRANCHES);
        if (ir) {
            FabricLoader.getInstance().setModLoaded(IRTrackBackend.MOD_ID, true);
            TrackBackendSavedData.get(level).pin(IRTrackBackend.ID);
        }
        return start(level, saved)[0];
    }

    private static TrackExpansionHead head(BlockPos pos, Direction dir) {
        return new TrackExpansionHead(UUID.randomUUID(), 1, pos, dir);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Ticks until the condition holds (work done off-thread lands on later ticks), at most 20 s. */
    private void tickUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline. The short sleep lets off-thread work finish between ticks.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            tick(1);
            Thread.sleep(2);
        }
    }

    private static boolean isTrack(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(AllBlocks.TRACK);
    }

    @Test
    void aRestoredHeadExpandsOneStepThroughCreate() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];
        assertNotNull(TrackPlacerRegistry.get(level), "server start restores the saved network");

        // One tick short of the interval the head must not have moved; the next tick makes the
        // step.
        tick(STEP - 1);
        assertEquals(ORIGIN, head.getPosition(), "no step before the step interval");
        tick(1);

        BlockPos end = head.getPosition();
        assertTrue(end.getX() > ORIGIN.getX() + 16, "the head laid a planned run east: " + head);
        assertEquals(ORIGIN.getZ(), end.getZ());
        assertTrue(isTrack(level, ORIGIN) && isTrack(level, end), "Create track from start to end");
        assertFalse(Create.RAILWAYS.trackNetworks.isEmpty(), "the track is in Create's graph");
        // The step must already be in the saved data, not only on the live head.
        assertEquals(HeadSaveData.fromHead(head).core().position(),
            TrackPlacementSavedData.get(level).getHeads().get(0).core().position(), "the step was saved");
    }

    /** Collision: track crossing the path at grade is crossed in one segment ending just past it. */
    @Test
    void existingTrackAheadIsCrossedAtGrade() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];
        BlockPos crossing = ORIGIN.relative(Direction.EAST, 40);
        BlockPos north = crossing.relative(Direction.NORTH, 30);
        assertTrue(TrackBackends.placeStraight(level, north, crossing.relative(Direction.SOUTH, 25), Direction.SOUTH,
            UUID.randomUUID()).success, "another head's line across the path");

        tick(STEP);

        // The head must stop 8 blocks past the crossed line.
        assertEquals(crossing.relative(Direction.EAST, 8), head.getPosition());
        assertTrue(isTrack(level, crossing) && isTrack(level, north), "the crossed line stays");
    }

    /** Collision: track ahead in another chunk than the scan's end is known as the straight line it is. */
    @Test
    void trackAheadInAnotherChunkIsCrossedAtGrade() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];
        BlockPos crossing = ORIGIN.relative(Direction.EAST, 24); // chunk x -36; the scan ends in chunk x -35
        assertTrue(TrackBackends.placeStraight(level, crossing.relative(Direction.NORTH, 30),
            crossing.relative(Direction.SOUTH, 25), Direction.SOUTH, UUID.randomUUID()).success);

        tick(STEP);

        assertEquals(crossing.relative(Direction.EAST, 8), head.getPosition());
    }

    /** Collision: of two lines across the path of a head running west, the nearer one is found. */
    @Test
    void theNearerOfTwoTracksAheadIsCrossed() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        BlockPos from = ORIGIN.relative(Direction.EAST, 80);
        TrackExpansionHead head = start(level, head(from, Direction.WEST))[0];
        // The near line is 20 blocks ahead of the westward head, and the far one 36.
        BlockPos near = from.relative(Direction.WEST, 20);
        for (BlockPos crossing : new BlockPos[] {near, from.relative(Direction.WEST, 36)}) {
            assertTrue(TrackBackends.placeStraight(level, crossing.relative(Direction.NORTH, 30),
                crossing.relative(Direction.SOUTH, 25), Direction.SOUTH, UUID.randomUUID()).success);
        }

        tick(STEP);

        assertEquals(near.relative(Direction.WEST, 8), head.getPosition());
    }

    /**
     * Collision: a planned segment that would cross track beyond the straight look-ahead is not laid; the
     * planner records the crossing and the collision rule crosses it at grade, ending just past it.
     */
    @Test
    void aPlannedSegmentAcrossTrackIsLeftToTheCollisionRule() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];
        BlockPos crossing = ORIGIN.relative(Direction.EAST, 56);
        assertTrue(TrackBackends.placeStraight(level, crossing.relative(Direction.NORTH, 30),
            crossing.relative(Direction.SOUTH, 25), Direction.SOUTH, UUID.randomUUID()).success);

        // Waits rather than ticking one step, because the planned route may be built off-thread.
        tickUntil(() -> !head.getPosition().equals(ORIGIN));

        assertEquals(crossing.relative(Direction.EAST, 8), head.getPosition());
    }

    /** Collision: at its new station's entry a (non-primary) head meets no collision with the station's own track. */
    @Test
    void aStationsOwnTrackIsNoCollisionAtItsEntry() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        start(level);
        BlockPos entry = ORIGIN.relative(Direction.EAST, 20);
        assertTrue(VillageStationBuilder.placeStation(level, entry, Direction.EAST, ORIGIN).success);
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 3, entry, Direction.EAST);

        assertEquals(TrackPlacementConflictHandler.ConflictResult.NO_CONFLICT, TrackPlacementConflictHandler
            .checkForTrackCollision(head, level, entry, entry.relative(Direction.EAST, 48), Direction.EAST,
                RailwaysUntoldConfig.getDefault()).result());
    }

    /** Structure avoidance: a head leaving its village curves away from a building ahead. */
    @Test
    void aHeadLeavingItsVillageCurvesAwayFromABuilding() throws Exception {
        ServerLevel level = world(-40, -30, -10, -4);
        TrackExpansionHead saved = head(ORIGIN, Direction.EAST);
        VillageTargetingState village = saved.getVillageState();
        village.assignVillage(new VillageInfo(ORIGIN.relative(Direction.WEST, 40), "plains", 34, "minecraft:villages"),
            ORIGIN, null, null, null);
        village.setPlacedStation(new SchematicPlacer.SchematicPlacementResult(true, ORIGIN.relative(Direction.WEST, 20),
            ORIGIN.relative(Direction.WEST, 30), ORIGIN, Direction.EAST, "Test", null));
        village.markReached();
        ChunkPos centre = new ChunkPos(village.getTargetVillageCenter()); // served: the head is still in its chunks
        VillageTargetingSavedData.get(level).getServicedBoundsTracker().registerServicedVillage(village.getTargetVillageId(),
            village.getTargetVillageCenter(), new ChunkBounds(centre.x - 2, centre.x + 2, centre.z - 2, centre.z + 2));
        BlockPos wall = ORIGIN.relative(Direction.EAST, 12);
        // A 5 by 4 by 13 block wall, 12 blocks east of ORIGIN and spanning z -6 to +6 across the
        // path.
        fill(level, wall.offset(0, 0, -6), wall.offset(4, 3, 6), Blocks.COBBLESTONE.defaultBlockState());
        TrackExpansionHead head = start(level, saved)[0];

        tick(STEP);

        assertNotEquals(Direction.EAST, head.getDirection(), "curved away: " + head);
        assertNotEquals(ORIGIN.getZ(), head.getPosition().getZ());
        assertTrue(level.getBlockState(wall.offset(2, 0, 0)).is(Blocks.COBBLESTONE), "the building stands");
    }

    /**
     * Village approach: near its village the head builds the station, runs in and leaves past its far
     * end; out of the village it is given the next one.
     */
    @Test
    void aHeadNearItsVillageBuildsTheStationAndRunsThrough() throws Exception {
        // Min is above max on both axes, so nothing is flattened and the land stays as generated.
        ServerLevel level = world(0, -1, 0, -1);
        // Chunks -62 to -48 by -34 to -22 are blocks x -992 to -753 and z -544 to -337, around the
        // village at (-872, -440).
        for (int cx = -62; cx <= -48; cx++) {
            for (int cz = -34; cz <= -22; cz++) level.getChunk(cx, cz);
        }
        TrackExpansionHead saved = head(new BlockPos(-815, 70, -440), Direction.WEST);
        assertTrue(VillageHeadAssigner.assignVillage(saved, level, RailwaysUntoldConfig.getDefault()));
        BlockPos station = saved.getVillageState().getStationTarget();
        // The head starts 66 blocks east of its station, heading west, at ground height.
        BlockPos near = station.relative(Direction.EAST, 66);
        saved.advanceTo(near.atY(TerrainHeightUtil.getGroundLevel(level, near)), Direction.WEST, null, 0);
        TrackExpansionHead head = start(level, saved)[0];

        VillageTargetingState village = head.getVillageState();
        tickUntil(village::isStationPlaced); // the head first holds for its coarse route, built off-thread
        assertEquals(station, head.getPosition(), "the head ran up to the station");

        tick(STEP);
        assertTrue(village.hasReachedVillage());
        assertEquals(village.getPlacedStation().trackEnd, head.getPosition(), "the head continues from the far end");

        UUID served = village.getTargetVillageId();
        tickUntil(village::hasTargetVillage); // once out of the village's chunks it looks for the next one
        assertNotEquals(served, village.getTargetVillageId(), "after leaving its station the head has another village");
    }

    /** Terrain planning: a valley ahead is bridged level from bank to bank in one segment, on piers. */
    @Test
    void aValleyAheadIsBridged() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        BlockPos valley = ORIGIN.relative(Direction.EAST, 25);
        int width = 25;
        // Digs out blocks x +0 to +25 from the valley's start, z -40 to +40, and y 54 to 69. The
        // grass goes too, so y 54 is the valley floor checked for a pier.
        fill(level, valley.offset(0, -16, -40), valley.offset(width, -1, 40), Blocks.AIR.defaultBlockState());
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];

        boolean spanned = false;
        // Two steps are allowed, but one of them must start at or before the valley and end at or
        // beyond its far side.
        for (int i = 0; i < 2; i++) {
            BlockPos from = head.getPosition();
            tick(STEP);
            BlockPos to = head.getPosition();
            spanned |= from.getX() <= valley.getX() && to.getX() >= valley.getX() + width;
            assertEquals(ORIGIN.getY(), to.getY(), "kept level");
        }
        assertTrue(spanned, "one segment from bank to bank: " + head);
        boolean pier = false;
        for (int x = valley.getX(); x <= valley.getX() + width; x++) {
            pier |= !level.getBlockState(new BlockPos(x, valley.getY() - 16, ORIGIN.getZ())).isAir();
        }
        assertTrue(pier, "a pier stands on the valley floor");
    }

    /** Diagonal travel: a diagonal head with nothing to steer for exits to its cardinal. */
    @Test
    void aDiagonalHeadWithoutTargetExitsToItsCardinal() throws Exception {
        ServerLevel level = world(-40, -30, -10, -4);
        TrackExpansionHead saved = head(ORIGIN, Direction.EAST);
        saved.advanceTo(ORIGIN, Direction.EAST, DiagonalDirection.from45Turn(Direction.EAST, false), 0);
        TrackExpansionHead head = start(level, saved)[0];

        tick(STEP);

        assertFalse(head.isDiagonal());
        assertEquals(Direction.EAST, head.getDirection());
        assertTrue(head.getPosition().getZ() > ORIGIN.getZ(), "shifted to the diagonal's side: " + head);
        assertTrue(isTrack(level, head.getPosition()));
    }

    /** Custom target: a Track Location Connector's head lays track to its target and stops there. */
    @Test
    void aConnectorHeadReachesItsTarget() throws Exception {
        // Flattens far enough to hold the target at (-460, -80), which is chunk (-29, -5).
        ServerLevel level = world(-40, -28, -12, -2);
        start(level);
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(ORIGIN.getX() + 0.5, ORIGIN.getY() + 1, ORIGIN.getZ() + 2.5);
        BlockPos target = ORIGIN.offset(140, 0, 40);
        TargetLocationData.setTarget(player.getUUID(), target);
        // Flag 3 adds neighbour updates to the client update.
        level.setBlock(ORIGIN, ModBlocks.TRACK_LOCATION_CONNECTOR.get().defaultBlockState(), 3);

        LocationConnectorInitializer.InitializationResult result = LocationConnectorInitializer.initialize(player, ORIGIN);
        assertTrue(result.success());
        TrackExpansionHead head = result.head();
        tick(2 * STEP);

        assertTrue(head.getPosition().distManhattan(target) <= 5, "at the target: " + head);
        assertTrue(isTrack(level, head.getPosition()));
        assertTrue(head.isComplete(), "stopped at the target");
    }

    /**
     * Branching: a head that has run far enough and passes the free village at (-872, -440) off to
     * its north lays a junction (Create: a 90° curve off its straight; IR: a native switch); a child
     * head, saved with the network, leaves it northwards for that village.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void aHeadPassingASideVillageBranchesToIt(boolean ir) throws Exception {
        // Chunks -54 to -48 by -14 to -12 are blocks x -864 to -769 and z -224 to -193, which
        // contain passing (-860, -200).
        ServerLevel level = world(-54, -48, -14, -12);
        BlockPos passing = new BlockPos(-860, GROUND + 1, -200);
        TrackExpansionHead parent = passingHead(level, passing, ir);

        // Also stops once the head passes x -780, so a missing branch fails the assertion below
        // instead of timing out.
        tickUntil(() -> !parent.getChildBranchIds().isEmpty() || parent.getPosition().getX() > -780);
        assertEquals(1, parent.getChildBranchIds().size(), "one branch: " + parent);
        TrackExpansionHead child = TrackPlacerRegistry.get(level).getHeadManager()
            .getHead(parent.getChildBranchIds().iterator().next());
        assertEquals(parent.getHeadId(), child.getParentHeadId());
        assertEquals(1, child.getBranchDepth());
        assertEquals(Direction.NORTH, child.getDirection());
        // Compared at Y 0, so only the village center's X and Z count.
        assertEquals(new BlockPos(-872, 0, -440), child.getVillageState().getTargetVillageCenter().atY(0));
        BlockPos branchStart = child.getPosition();
        assertTrue(TrackBackends.isTrackBlock(level.getBlockState(branchStart)) && branchStart.getZ() < passing.getZ(),
            "the junction's branch end");
        if (ir) {
            TileRail junction = World.get(level).getBlockEntity(new Vec3i(passing.getX(), passing.getY(), passing.getZ()),
                TileRail.class);
            assertEquals(TrackItems.SWITCH, junction.info.settings.type, "IR lays a native switch");
        }
        assertTrue(TrackPlacementSavedData.get(level).getHeads().stream()
            .anyMatch(h -> h.core().headId().equals(child.getHeadId())), "the child is saved with the network");

        tickUntil(() -> child.getPosition().getZ() < branchStart.getZ()); // its route is built off-thread first
        assertTrue(TrackBackends.isTrackBlock(level.getBlockState(child.getPosition())),
            "the child laid track toward its village: " + child);
    }

    /** Where the main line past a native switch waits for chunks, the head goes on from the switch and its branch leaves. */
    @Test
    void aHeadGoesOnFromANativeSwitchWhoseMainLineWaits() throws Exception {
        ServerLevel level = world(-54, -53, -14, -12);
        for (int cx = -52; cx <= -50; cx++) flatten(level, cx, -13);
        BlockPos passing = new BlockPos(-860, GROUND + 1, -193); // the last row of chunk z -13
        TrackExpansionHead parent = passingHead(level, passing, true);

        tickUntil(() -> !parent.context().waitingChunks().isEmpty()); // its IR rail reaches unloaded chunk z -12
        assertTrue(parent.getPosition().getX() > passing.getX(), "on from the switch: " + parent);
        assertEquals(1, parent.getChildBranchIds().size(), "the branch leaves the switch");
    }

    /** A planned shape over chunks not loaded yet is waited for, then laid as planned (not the path's next segment). */
    @Test
    void aPlannedShapeWaitingForChunksIsLaidOnceTheyLoad() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];
        BlockPos shifted = ORIGIN.offset(64, 0, -44); // in chunk z -11, not loaded
        BlockPos end = shifted.relative(Direction.EAST, 32);
        head.getTerrainPlanState().activatePlanning(PlannedPath.success(List.of(
            new BezierSegment(ORIGIN, Direction.EAST, shifted, Direction.EAST),
            new BezierSegment(shifted, Direction.EAST, end, Direction.EAST)), end, Direction.EAST));

        tick(STEP);
        assertEquals(ORIGIN, head.getPosition());
        assertFalse(head.context().waitingChunks().isEmpty(), "it waits for the shape's chunks");

        for (int cx = -38; cx <= -33; cx++) flatten(level, cx, -11);
        tickUntil(() -> !head.getPosition().equals(ORIGIN));
        // The head must stop at the end of the first planned segment, not go on into the second.
        assertEquals(shifted, head.getPosition());
    }

    /** A planned bezier turn is laid with its exit tangent and leaves the head on the plan's heading. */
    @Test
    void aPlannedBezierTurnLeavesTheHeadOnItsExitHeading() throws Exception {
        ServerLevel level = world(-40, -30, -10, -6);
        TrackExpansionHead head = start(level, head(ORIGIN, Direction.EAST))[0];
        BlockPos end = ORIGIN.offset(32, 0, 32);
        head.getTerrainPlanState().activatePlanning(PlannedPath.success(List.of(
            new BezierSegment(ORIGIN, Direction.EAST, end, Direction.SOUTH)), end, Direction.SOUTH));

        tickUntil(() -> !head.getPosition().equals(ORIGIN));
        assertEquals(end, head.getPosition());
        assertEquals(Direction.SOUTH, head.getDirection());
    }

    /** A head short of loaded land waits for the chunks ahead and resumes on the tick after they load. */
    @Test
    void aHeadWaitingForChunksResumesWhenTheyLoad() throws Exception {
        // Flattened chunks end at x -36, i.e. block -561. The edge at -570 is inside chunk -36, so
        // the land ahead is not loaded.
        ServerLevel level = world(-40, -36, -10, -6);
        BlockPos edge = new BlockPos(-570, GROUND + 1, -120);
        TrackExpansionHead head = start(level, head(edge, Direction.EAST))[0];

        tick(2 * STEP);
        assertEquals(edge, head.getPosition(), "nothing laid toward unloaded land");
        assertFalse(head.context().waitingChunks().isEmpty());

        for (int cx = -35; cx <= -28; cx++) {
            for (int cz = -10; cz <= -6; cz++) flatten(level, cx, cz);
        }
        tick(1); // not a step tick: only the chunk-load path can move the head
        assertTrue(head.context().waitingChunks().isEmpty());
        assertTrue(head.getPosition().getX() > edge.getX(), "resumed: " + head);
    }
}
