/*
 * Plans a head's long-range route in the background and hands it back to the head. createAndAttach
 * takes a snapshot of the head, raises its rebuild flag and bumps a generation counter. It then
 * submits a survey task that scans structures and runs compute. A callback compares generations,
 * so only the newest request for a still-running head attaches its result. compute picks the
 * corners with an island hop, or with an optional descent followed by the corridor search, then
 * classifies each pair of consecutive corners into an advised leg.
 */
package com.prilevik.railwaysuntold.worldgen.planner.noise;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.SoakTimings;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.CorridorDetour;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.CorridorSimplifier;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.DescentPlanner;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.IslandHopper;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.LandConnectivity;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainCostField;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainFollowCost;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainFollowProgress;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainFollowSearch;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainFollowWeights;
import com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainSamplerPrefetch;
import com.prilevik.railwaysuntold.worldgen.survey.SurveyManager;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Builds a head's {@link CoarseRoute} from the world's noise and attaches it.
 * <p>
 * The corridor comes from the terrain-follow search: a cost field over the start-target
 * rectangle (slope, ocean, river, predicted structures), an eight-way A* seeded with the
 * head's heading, simplified to corners. Long routes are searched on a coarse grid first and
 * the fine search is kept to a band around that corridor. A far drop first runs downhill
 * ({@link DescentPlanner}); a target that land does not reach is hopped to over islands
 * ({@link IslandHopper}); a corridor that turns back on itself is replaced by a straight
 * bridge ({@link CorridorDetour}). Each leg between corners then gets elevation advice.
 */
public final class CoarseRouteFactory {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Half-width of the searched rectangle around start and target. */
    private static final int SEARCH_RADIUS = 384;
    /** Routes longer than this are searched coarse-then-fine. */
    private static final int TWO_PASS_MIN_LENGTH = 768;
    /** Routes shorter than this skip the island test. */
    private static final int ISLAND_TEST_MIN_LENGTH = 256;
    /** Advice sample spacing along a leg. */
    private static final int LEG_SAMPLE_STEP = 8;
    /** Ground this far above a leg's straight height line makes it a tunnel. */
    private static final int TUNNEL_COVER = 16;
    /** Bridges keep this far above sea level. */
    private static final int BRIDGE_CLEARANCE = 3;
    /** Crossing under a city stays this far below the lower end. */
    private static final int UNDER_CITY_DEPTH = 16;

    private CoarseRouteFactory() {}

    /** Corners and legs of one compile, and the way the corners were found. */
    public record Compiled(List<BlockPos> corners, CoarseRoute route, String method) {}

    /**
     * Queues a coarse route build from the head's position toward {@code routeTarget}; the
     * head's plan state reports {@link TerrainPlanState#isRouteRebuilding()} until the route is
     * attached on the server thread. A newer request makes an older result stale.
     */
    public static void createAndAttach(ServerLevel level, TrackExpansionHead head, BlockPos routeTarget) {
        TerrainPlanState state = head.getTerrainPlanState();
        UUID headId = head.getHeadId();
        // Each request takes a new generation number; the callback attaches its result only while
        // this number is still the head's latest.
        long generation = head.context().routeGeneration().incrementAndGet();
        // Position, heading and flags are captured now, so the background task works from the
        // head's state at request time even if the head moves meanwhile.
        BlockPos start = head.getPosition().immutable();
        Direction heading = head.getDirection();
        boolean cityUnderTunnel = head.context().isCityPassthroughAllowed();
        NoiseTerrainSampler sampler = NoiseTerrainSampler.forLevel(level);

        // While this flag is set, TerrainPlanState.canReplanAt refuses further re-plans. In this
        // method it is cleared only through setCoarseRoute in the attach branch below.
        state.setRouteRebuilding(true);
        // Paired with rebuildGateReleased, which is reached only when the result is attached.
        SoakTimings.rebuildGateEntered(headId);
        long submitted = System.nanoTime();
        LOGGER.info("[COARSE-ROUTE] Head {} queued route {} from {} to {}", head.getHeadNumber(), generation,
            start.toShortString(), routeTarget.toShortString());

        // The task name joins the head id and the generation. The first lambda's return value,
        // possibly null, is what the second lambda receives as compiled.
        SurveyManager.submit("coarse-route " + headId + "#" + generation, () -> {
            long structStart = SoakTimings.now();
            // The scan covers the bounding box of start and target, widened by SEARCH_RADIUS on
            // every side. Example: start x=100 and target x=1000 scan x from -284 to 1384.
            List<NoiseStructureScanner.PredictedStructure> structures = NoiseStructureScanner.scanArea(level, sampler,
                Math.min(start.getX(), routeTarget.getX()) - SEARCH_RADIUS,
                Math.min(start.getZ(), routeTarget.getZ()) - SEARCH_RADIUS,
                Math.max(start.getX(), routeTarget.getX()) + SEARCH_RADIUS,
                Math.max(start.getZ(), routeTarget.getZ()) + SEARCH_RADIUS);
            SoakTimings.recordStructureScan(structStart);
            return compute(sampler, structures, start, heading, routeTarget, cityUnderTunnel);
        }, compiled -> {
            // Read at callback time: any createAndAttach issued since this one has raised the
            // counter, which marks this result as stale.
            long current = head.context().routeGeneration().get();
            long waitedMs = (System.nanoTime() - submitted) / 1_000_000L;
            boolean stale = current != generation;
            // A failed compile still attaches, as a null route. That drops any old route and
            // clears the rebuild flag, so the head can request again.
            boolean attach = !stale && !head.isComplete();
            // The reason is checked in order: staleness first, then head completion, then compile
            // failure.
            String reason = stale ? "superseded by route " + current
                : head.isComplete() ? "head complete"
                : compiled == null ? "compile failed" : "attached";
            if (attach) {
                state.setCoarseRoute(compiled == null ? null : compiled.route());
                SoakTimings.rebuildGateReleased(headId);
            }
            // The compile record is stored whether or not the route was attached, with method
            // "failed" and no corners when compile returned null.
            head.context().setLastCompile(new CompileRecord(generation, start, heading, routeTarget,
                compiled == null ? "failed" : compiled.method(),
                compiled == null ? List.of() : compiled.corners(),
                compiled == null ? null : compiled.route(), waitedMs));
            // The replay record counts as a success only when the route was attached and was not
            // null.
            head.context().setLastReplay(new ReplayRecord(generation, current, head.getPosition(),
                attach && compiled != null, reason, waitedMs));
            LOGGER.info("[COARSE-ROUTE] Head {} route {}: {} ({})", head.getHeadNumber(), generation, reason,
                compiled == null ? "no route" : compiled.route());
        });
    }

    /** Finds the route corners and turns them into advised legs. Pure: reads only the sampler. */
    public static Compiled compute(NoiseTerrainSampler sampler, List<NoiseStructureScanner.PredictedStructure> structures,
                                   BlockPos start, Direction heading, BlockPos target, boolean cityUnderTunnel) {
        long compileStart = SoakTimings.now();
        // The straight horizontal distance decides whether the land-connectivity test runs at all.
        double length = Math.hypot(target.getX() - start.getX(), target.getZ() - start.getZ());
        List<BlockPos> corners = new ArrayList<>();
        String method;

        long connectStart = SoakTimings.now();
        // Routes shorter than 256 blocks are treated as land-linked without sampling, so they
        // always go down the corridor branch.
        boolean landLinked = length < ISLAND_TEST_MIN_LENGTH || LandConnectivity.landConnectedWithin(
            sampler, start, target, TerrainFollowWeights.MAX_LAND_CONNECT_DISTANCE);
        SoakTimings.recordPlanConnect(connectStart);

        if (!landLinked) {
            // The corner list here comes entirely from IslandHopper; no descent or corridor search
            // runs on this branch.
            corners.addAll(IslandHopper.hop(sampler, start, target));
            method = "island-hop";
        } else {
            BlockPos searchStart = start;
            // The head's own position is always the first corner on the land branch, so the first
            // leg starts exactly where the head is.
            corners.add(start);
            long detectStart = SoakTimings.now();
            // The largest rise allowed per sample step, at least 1. Example: a slope ratio of 0.25
            // gives 8·0.25 = 2. A ratio of 0.1 gives 0.8, truncated to 0, and is raised to 1.
            int maxStepY = Math.max(1, (int) (LEG_SAMPLE_STEP * RailwaysUntoldConfig.getMaxSlopeRatio()));
            BlockPos descent = DescentPlanner.planDescent(sampler, start, heading, target, maxStepY);
            SoakTimings.recordPlanDetect(detectStart);
            // When a descent is planned, its end becomes an extra corner and the corridor search
            // starts from there instead of from the head.
            if (descent != null) {
                corners.add(descent);
                searchStart = descent;
            }
            List<BlockPos> searched = searchCorners(sampler, structures, searchStart, heading, target, cityUnderTunnel);
            if (searched == null) {
                corners.add(target);
                method = "straight (no corridor)";
            } else {
                // The searched corners begin with searchStart, which is already in the list, so
                // the first entry is skipped to avoid a zero-length leg.
                corners.addAll(searched.subList(1, searched.size()));
                method = descent != null ? "descent+corridor" : "corridor";
            }
        }

        long classifyStart = SoakTimings.now();
        List<CoarseRoute.CoarseSegment> legs = new ArrayList<>();
        for (int i = 0; i + 1 < corners.size(); i++) {
            // Only the first leg starts at the head's real height; later legs start at the sampled
            // ground height of their corner. A leg that classifyLeg rejects for zero length is
            // skipped, so there can be fewer legs than corners minus one.
            CoarseRoute.CoarseSegment leg = classifyLeg(sampler, structures, corners.get(i), corners.get(i + 1),
                i == 0 ? start.getY() : sampler.getBaseHeight(corners.get(i).getX(), corners.get(i).getZ()),
                cityUnderTunnel);
            if (leg != null) legs.add(leg);
        }
        SoakTimings.recordPlanClassify(classifyStart);
        SoakTimings.recordPlanCompile(compileStart);
        // The route keeps the full structure list, which is what
        // TerrainPlanState.getStructureWarningNear searches later.
        return new Compiled(corners, new CoarseRoute(legs, target, structures), method);
    }

    /** Corridor corners from searchStart to target (both included), or null if none was found. */
    @Nullable
    private static List<BlockPos> searchCorners(NoiseTerrainSampler sampler,
                                                List<NoiseStructureScanner.PredictedStructure> structures,
                                                BlockPos searchStart, Direction heading, BlockPos target,
                                                boolean cityUnderTunnel) {
        // Measured from searchStart, so after a descent the two-pass threshold applies to the
        // remaining distance only.
        double length = Math.hypot(target.getX() - searchStart.getX(), target.getZ() - searchStart.getZ());
        TerrainFollowCost cost = TerrainFollowCost.contourFollowing();
        // Seeds the search with the head's heading so the corridor leaves the way the head is
        // facing.
        int startDir = TerrainFollowSearch.ordinalFor(heading);

        List<BlockPos> band = null;
        // Above 768 blocks, a coarse field is built over the same rectangle with the coarse cell
        // size, and its corridor becomes a band in world positions.
        if (length > TWO_PASS_MIN_LENGTH) {
            TerrainCostField coarse = TerrainCostField.build(sampler, searchStart, target, SEARCH_RADIUS, structures,
                List.of(), List.of(), TerrainFollowWeights.COARSE_CELL_SIZE, cityUnderTunnel);
            int[] coarseCells = TerrainFollowSearch.findCorridor(coarse, cost, startDir);
            // If the coarse search finds nothing, band stays null and the fine search runs over
            // the whole rectangle.
            if (coarseCells != null) band = coarse.cellPathToWorld(coarseCells);
        }

        long fieldStart = SoakTimings.now();
        TerrainCostField field = TerrainCostField.build(sampler, searchStart, target, SEARCH_RADIUS, structures,
            List.of(), List.of(), TerrainFollowWeights.CELL_SIZE, cityUnderTunnel);
        // The fine field is narrowed to the band only after it is built, so the fine search
        // explores just the cells near the coarse corridor.
        if (band != null) field.restrictToCorridor(band, TerrainFollowWeights.CORRIDOR_BAND_WIDTH);
        SoakTimings.recordPlanFieldBuild(fieldStart);

        long prefetchStart = SoakTimings.now();
        // Prefetching runs on the finished field before the search, so it covers the cells left
        // after any band restriction.
        TerrainSamplerPrefetch.prefetch(sampler, field);
        SoakTimings.recordPlanPrefetch(prefetchStart);

        long searchStartNanos = SoakTimings.now();
        int[] cells;
        TerrainFollowProgress.begin(searchStart, target, field.nx() * field.nz());
        // The try/finally ensures TerrainFollowProgress.end runs even if the search throws,
        // keeping begin and end paired.
        try {
            cells = TerrainFollowSearch.findCorridor(field, cost, startDir);
        } finally {
            TerrainFollowProgress.end();
        }
        SoakTimings.recordPlanSearch(searchStartNanos);
        if (cells == null) {
            LOGGER.warn("[COARSE-ROUTE] No corridor from {} to {}", searchStart.toShortString(), target.toShortString());
            return null;
        }
        List<BlockPos> corridor = field.cellPathToWorld(cells);
        // A corridor judged to double back is replaced by a single straight leg from searchStart
        // to target, which keeps the both-ends-included shape the caller expects.
        if (CorridorDetour.shouldBridgeToward(corridor, searchStart, target)) {
            LOGGER.info("[COARSE-ROUTE] Corridor from {} turns back on itself; bridging toward {}",
                searchStart.toShortString(), target.toShortString());
            return List.of(searchStart, target);
        }
        return CorridorSimplifier.toCorners(field, cells, searchStart, target);
    }

    /** One leg with its cardinal heading, end heights and elevation advice. */
    @Nullable
    private static CoarseRoute.CoarseSegment classifyLeg(NoiseTerrainSampler sampler,
                                                         List<NoiseStructureScanner.PredictedStructure> structures,
                                                         BlockPos from, BlockPos to, int startY, boolean cityUnderTunnel) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (dx == 0 && dz == 0) return null;
        // The heading follows the larger axis, and a tie goes to the X axis. Example: dx=10 and
        // dz=-10 give EAST, while dx=-3 and dz=8 give SOUTH.
        Direction dir = Math.abs(dx) >= Math.abs(dz)
            ? (dx > 0 ? Direction.EAST : Direction.WEST)
            : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        int endY = sampler.getBaseHeight(to.getX(), to.getZ());
        // One sample per 8 blocks of straight length, at least one. Example: a 100-block leg has
        // 12 steps, which gives 13 samples from t=0 to t=1, both ends included.
        int steps = Math.max(1, (int) (Math.hypot(dx, dz) / LEG_SAMPLE_STEP));

        boolean water = false;
        boolean underCity = false;
        int maxCover = 0;
        for (int k = 0; k <= steps; k++) {
            double t = (double) k / steps;
            int x = (int) Math.round(from.getX() + dx * t);
            int z = (int) Math.round(from.getZ() + dz * t);
            if (sampler.hasWaterAtPosition(x, z)) water = true;
            // The height line runs straight from startY to endY. Cover is how far the ground sits
            // above it, and maxCover starts at 0, so ground below the line never counts.
            double line = startY + (endY - startY) * t;
            maxCover = Math.max(maxCover, (int) Math.round(sampler.getBaseHeight(x, z) - line));
            if (cityUnderTunnel && insideCity(structures, x, z)) underCity = true;
        }

        CoarseRoute.WaypointType advice = null;
        int advisedStart = startY;
        int advisedEnd = endY;
        // Only one advice is chosen per leg, in this order: water wins over a city, which wins
        // over a tunnel. A wet leg is therefore always a bridge, even through a ridge.
        if (water) {
            advice = CoarseRoute.WaypointType.BRIDGE;
            // Ends are raised to the deck height but never lowered. Example: with sea level 63 the
            // deck is 66, so startY 60 becomes 66 and endY 70 stays 70.
            int deck = sampler.getSeaLevel() + BRIDGE_CLEARANCE;
            advisedStart = Math.max(startY, deck);
            advisedEnd = Math.max(endY, deck);
        } else if (underCity) {
            advice = CoarseRoute.WaypointType.CROSSING_UNDER;
            // Both ends share one flat height, 16 below the lower end. Example: startY 72 and endY
            // 80 give 56 for both.
            advisedStart = Math.min(startY, endY) - UNDER_CITY_DEPTH;
            advisedEnd = advisedStart;
        } else if (maxCover >= TUNNEL_COVER) {
            // A tunnel keeps the endpoint heights as its advice; only the advice type changes.
            advice = CoarseRoute.WaypointType.TUNNEL;
        }
        return new CoarseRoute.CoarseSegment(
            new CoarseRoute.SegmentGeometry(from.atY(startY), to.atY(endY), dir),
            new CoarseRoute.SegmentElevation(advice, advisedStart, advisedEnd));
    }

    private static boolean insideCity(List<NoiseStructureScanner.PredictedStructure> structures, int x, int z) {
        for (NoiseStructureScanner.PredictedStructure s : structures) {
            // Only structures whose set name is exactly "lostcity" and that have a footprint are
            // tested. Boxes are checked on X and Z alone, with inclusive bounds.
            if (!"lostcity".equals(s.structureSetName()) || s.footprint() == null) continue;
            for (BoundingBox b : s.footprint()) {
                if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) return true;
            }
        }
        return false;
    }
}
