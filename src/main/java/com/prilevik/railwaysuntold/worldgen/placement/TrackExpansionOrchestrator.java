package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.datapack.EventDefinitionLoader;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.CurveEndpointMath;
import com.prilevik.railwaysuntold.worldgen.backend.DiagonalPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.NativeSwitchRequest;
import com.prilevik.railwaysuntold.worldgen.backend.NativeSwitchResult;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.head.ExpansionHeadManager;
import com.prilevik.railwaysuntold.worldgen.head.HeadContext;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.head.state.CurveTrackingState;
import com.prilevik.railwaysuntold.worldgen.head.state.VillageTargetingState;
import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionGeometry;
import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionPlanner;
import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionSegmentSpec;
import com.prilevik.railwaysuntold.worldgen.placement.companion.DeferredCompanionQueue;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;
import com.prilevik.railwaysuntold.worldgen.placement.decision.CustomTargetRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.DeciderContext;
import com.prilevik.railwaysuntold.worldgen.placement.decision.DiagonalTravelRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.PlacementRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.StructureAvoidanceRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.TerrainPlanningRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.TrackCollisionRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.VillageApproachRule;
import com.prilevik.railwaysuntold.worldgen.placement.decision.VillageProximityRule;
import com.prilevik.railwaysuntold.worldgen.placement.handler.PlacementContext;
import com.prilevik.railwaysuntold.worldgen.placement.handler.SupportPlacementService;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;
import com.prilevik.railwaysuntold.worldgen.placement.placer.PlacementClearingQueue;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRouteFactory;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.DeferredTerrainClearer;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Grows one level's railway. Each expansion step of a head scans the terrain ahead, asks the
 * placement rules in priority order for a decision (the first rule that decides wins; a straight
 * when none does), carries the decision out through the active track backend, moves the head to
 * where the track now ends and queues the companion track. DEFER waits (for chunks: until they
 * load, see {@link #onChunkLoaded}); INVALID retires the head. The server tick runs a step for
 * every head every {@link #STEP_INTERVAL_TICKS}; placing a generator or a chunk load runs one at once.
 */
public class TrackExpansionOrchestrator {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks between two expansion steps of a head. */
    public static final int STEP_INTERVAL_TICKS = 5;
    /** How far ahead each step scans the terrain. */
    public static final int LOOKAHEAD = 96;
    /** Length of the straight laid when no rule decides. */
    public static final int DEFAULT_STRAIGHT_LENGTH = 16;
    /** Blocks of track a head lays between two event structures. */
    public static final int EVENT_SPACING = 512;
    /** Blocks the placed rails may reach beyond a shape's bounding box (checked for loaded chunks). */
    private static final int FOOTPRINT_MARGIN = 2;
    /** Steps a plain (chunk-less) DEFER waits before the head tries again. */
    private static final int PLAIN_DEFER_STEPS = 4;
    /** Game ticks between two village searches of a head without a village. */
    private static final int VILLAGE_SEARCH_COOLDOWN_TICKS = 100;

    /** What one expansion step did. */
    public enum StepResult { PLACED, DEFERRED, FAILED, STOPPED, HELD, SKIPPED }

    private final ServerLevel level;
    private final RailwaysUntoldConfig config;
    private final Direction initialDirection;
    private final TrackPlacementSavedData savedData;
    private final ExpansionHeadManager headManager;
    private final List<PlacementRule> rules;
    /**
     * Remaining steps of a plain DEFER per head. Neither this map nor lastStepMillis is written by
     * save().
     */
    private final Map<UUID, Integer> deferSteps = new HashMap<>();
    /**
     * Wall-clock time of each head's last placement or stall accrual, used to measure stalls.
     */
    private final Map<UUID, Long> lastStepMillis = new HashMap<>();
    /** Heads whose companion track is running beside them (it left the primary track and goes on). */
    private final Set<UUID> companionRunning = new LinkedHashSet<>();
    private long tickCounter;
    /**
     * Set by a placement or a retirement, and cleared by save(). Saving happens only at the end of
     * a tick batch or a triggered step.
     */
    private boolean dirty;

    /** {@code spawnPos}, where the network was started, is not needed once the heads exist. */
    public TrackExpansionOrchestrator(ServerLevel level, RailwaysUntoldConfig config, Direction initialDirection,
                                      TrackPlacementSavedData savedData, BlockPos spawnPos) {
        this.level = level;
        this.config = config;
        this.initialDirection = initialDirection;
        this.savedData = savedData;
        this.headManager = new ExpansionHeadManager(level, config);
        this.headManager.loadState(savedData);
        // Restored so that a head whose companion was already running does not diverge from the
        // primary track again after a reload.
        this.companionRunning.addAll(savedData.getCompanionRunning());
        this.rules = createRules(headManager);
    }

    /**
     * The seven placement rules, by ascending priority. Ties keep this order: a diagonal head must
     * settle its diagonal before the village proximity gate may defer it.
     */
    static List<PlacementRule> createRules(ExpansionHeadManager headManager) {
        List<PlacementRule> list = new ArrayList<>(List.of(
            new DiagonalTravelRule(),
            new VillageProximityRule(),
            new TrackCollisionRule(),
            new CustomTargetRule(),
            new VillageApproachRule(headManager::reassignVillage),
            new StructureAvoidanceRule(),
            new TerrainPlanningRule()));
        // List.sort is stable, so rules with equal priority keep the order listed above. The copy
        // makes the list unmodifiable.
        list.sort(Comparator.comparingInt(PlacementRule::getPriority));
        return List.copyOf(list);
    }

    public ExpansionHeadManager getHeadManager() {
        return headManager;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Direction getInitialDirection() {
        return initialDirection;
    }

    // ---- driving -------------------------------------------------------------------------

    /** Runs one expansion step of {@code head} now (new heads, resumed heads). */
    public void triggerExpansion(TrackExpansionHead head) {
        expand(head);
        saveIfDirty();
    }

    /** Server tick: every {@link #STEP_INTERVAL_TICKS} one step for every active head, then save. */
    public void tick() {
        // Pre-increment: the first batch runs on the fifth tick, then on every fifth tick after.
        if (++tickCounter % STEP_INTERVAL_TICKS != 0) return;
        for (TrackExpansionHead head : headManager.getActiveHeads()) {
            expand(head);
        }
        saveIfDirty();
    }

    /**
     * A chunk finished loading: heads waiting on it stop waiting for it, and a head with nothing
     * left to wait for resumes at once.
     */
    public void onChunkLoaded(ChunkPos chunk) {
        for (TrackExpansionHead head : headManager.getActiveHeads()) {
            Set<ChunkPos> waiting = head.context().waitingChunks();
            // remove() is true only when this head was waiting for the chunk. A head not waiting
            // for it is not triggered, even if its set is empty.
            if (waiting.remove(chunk) && waiting.isEmpty()) {
                SoakTimings.deferEnded(head.getHeadId());
                LOGGER.debug("[TRACK-EXPAND] Head {} resumes: awaited chunks loaded", head.getHeadNumber());
                triggerExpansion(head);
            }
        }
    }

    /** Whether some head waits for {@code chunk} to load. */
    public boolean isAwaited(ChunkPos chunk) {
        for (TrackExpansionHead head : headManager.getActiveHeads()) {
            if (head.context().waitingChunks().contains(chunk)) return true;
        }
        return false;
    }

    /** Writes every head into the saved data. */
    public void save() {
        dirty = false;
        headManager.saveState(savedData);
        savedData.setCompanionRunning(companionRunning);
    }

    private void saveIfDirty() {
        if (dirty) save();
    }

    /** One expansion step of {@code head}. */
    public StepResult expand(TrackExpansionHead head) {
        if (head.isComplete() || head.isPaused()) return StepResult.SKIPPED;
        UUID id = head.getHeadId();

        // Checked before the defer countdown, so a held head does not use up its wait.
        if (!AutoLoadController.mayHeadRun(id)) {
            SoakDiagnostics.headHeld(head, AutoLoadController.isActive() ? "outside-window" : "outside-player-range");
            return StepResult.HELD;
        }
        if (!head.context().waitingChunks().isEmpty()) {
            // Chunks that loaded since are dropped here too, so the wait also ends without an
            // onChunkLoaded call for them.
            head.context().waitingChunks().removeIf(c -> ChunkCoordinateUtil.getLoadedChunk(level, c) != null);
            if (!head.context().waitingChunks().isEmpty()) return StepResult.DEFERRED;
            SoakTimings.deferEnded(id);
        }
        // Countdown for a plain DEFER. A value of 4 defers at 4, 3 and 2, then runs on the step
        // that reads 1. A value of 1 runs on the very next step.
        Integer waitSteps = deferSteps.get(id);
        if (waitSteps != null) {
            if (waitSteps > 1) {
                deferSteps.put(id, waitSteps - 1);
                return StepResult.DEFERRED;
            }
            deferSteps.remove(id);
        }

        BlockPos start = head.getPosition();
        Direction direction = head.getDirection();
        // Runs before needsRoute, so a village assigned now can have its route started in the same
        // step.
        searchVillage(head, start);
        if (needsRoute(head, start)) return StepResult.HELD;
        long startNanos = SoakTimings.now();

        int lookahead = loadedDistanceAhead(start, direction);
        // Every step needs at least a default straight's worth of loaded ground ahead. lookahead +
        // 1 is the first unloaded position: with 9 loaded blocks it waits for the chunk 10 blocks
        // ahead.
        if (lookahead < DEFAULT_STRAIGHT_LENGTH) {
            // Wait for the chunk that cuts the run short; the next one is awaited after it.
            return deferForChunks(head, Set.of(new ChunkPos(start.relative(direction, lookahead + 1))));
        }
        TerrainScanner.TerrainScan scan = TerrainScanner.scanAhead(level, start, direction, lookahead, config);
        DeciderContext context = new DeciderContext(head, start, direction, scan, level, config, lookahead);
        PlacementDecision decision = decide(context);
        // Checked before the decision type, because a rule may complete the head and still return
        // any decision; that decision is then dropped.
        if (head.isComplete()) {
            // A rule stopped the head itself (terminal wall, abandoned station approach).
            retire(head, "RULE_STOPPED", "a rule completed the head at " + start.toShortString());
            return StepResult.STOPPED;
        }

        switch (decision.getType()) {
            case INVALID -> {
                retire(head, "INVALID", "decision INVALID at " + start.toShortString());
                return StepResult.STOPPED;
            }
            case DEFER -> {
                if (decision.getDeferredChunks().isEmpty()) {
                    deferSteps.put(id, PLAIN_DEFER_STEPS);
                    // Only a plain DEFER counts toward the stall clock; a wait for chunks does
                    // not.
                    accrueStall(head);
                    return StepResult.DEFERRED;
                }
                return deferForChunks(head, decision.getDeferredChunks());
            }
            default -> {
                // A head passing a village may have its decision replaced by a branch here.
                return place(head, headManager.branchIfPassingVillage(head, decision, start, direction), start,
                    direction, startNanos);
            }
        }
    }

    /**
     * Route upkeep: a head with a route target (its village's station or an exploration target)
     * follows a coarse route to it, built off-thread; the head holds while it is built. A missing
     * or outdated route is (re)built at most once per {@link TerrainPlanState#MIN_REPLAN_DISTANCE}.
     */
    private boolean needsRoute(TrackExpansionHead head, BlockPos start) {
        TerrainPlanState plan = head.getTerrainPlanState();
        // Holds every step while a route is built off-thread.
        if (plan.isRouteRebuilding()) return true;
        BlockPos target = head.getVillageState().getRouteTarget();
        if (target == null || head.getVillageState().isStationPlaced()
                || (plan.getCoarseRoute() != null && plan.getCoarseRoute().getTarget().equals(target))
                || !plan.canReplanAt(start)) {
            return false;
        }
        // Marks the replan position before starting the build, so a failed build can't start again
        // until the head has moved on.
        plan.recordReplanAt(start);
        plan.clearApproachPath();
        CoarseRouteFactory.createAndAttach(level, head, target);
        // The step that starts a build also holds.
        return true;
    }

    /**
     * Village search (route upkeep): a head without a village, either leaving the one it built a
     * station at (once out of that village's chunks) or exploring (it found none before), is given
     * the nearest free one ahead, at most once per {@link #VILLAGE_SEARCH_COOLDOWN_TICKS}. The new
     * village ends the exit.
     */
    private void searchVillage(TrackExpansionHead head, BlockPos start) {
        VillageTargetingState villages = head.getVillageState();
        boolean leftVillage = villages.isExitingVillage() && VillageTargetingSavedData.get(level)
            .getServicedBoundsTracker().getServicedVillageAt(start.getX() >> 4, start.getZ() >> 4) == null;
        boolean exploring = !villages.isExitingVillage() && villages.getExplorationTarget() != null;
        if (!villages.hasTargetVillage() && (leftVillage || exploring)
                && head.context().beginVillageSearchIfDue(level.getGameTime(), VILLAGE_SEARCH_COOLDOWN_TICKS)) {
            VillageHeadAssigner.assignVillage(head, level, config);
        }
    }

    /** Asks the rules in priority order; the first decision wins, a straight when none decides. */
    PlacementDecision decide(DeciderContext context) {
        for (PlacementRule rule : rules) {
            Optional<PlacementDecision> decision;
            try {
                // A rule that throws is logged and skipped, and lower-priority rules still decide.
                decision = rule.decide(context);
            } catch (RuntimeException e) {
                LOGGER.error("[TRACK-EXPAND] Rule {} failed for head {} at {}: {}", rule.getName(),
                    context.head().getHeadNumber(), context.start().toShortString(), e.toString(), e);
                continue;
            }
            if (decision.isPresent()) {
                LOGGER.debug("[TRACK-EXPAND] Head {}: {} -> {}", context.head().getHeadNumber(), rule.getName(), decision.get());
                return decision.get();
            }
        }
        // The fallback never runs past the loaded lookahead.
        return PlacementDecision.straight(context.start(), Math.min(DEFAULT_STRAIGHT_LENGTH, context.availableLookahead()));
    }

    private StepResult deferForChunks(TrackExpansionHead head, Set<ChunkPos> chunks) {
        Set<ChunkPos> missing = new LinkedHashSet<>();
        for (ChunkPos chunk : chunks) {
            if (ChunkCoordinateUtil.getLoadedChunk(level, chunk) == null) missing.add(chunk);
        }
        // Nothing is missing any more, so the countdown of 1 runs the head again on the next step
        // without a chunk wait.
        if (missing.isEmpty()) {
            // Everything awaited is here already: try again on the next step.
            deferSteps.put(head.getHeadId(), 1);
            return StepResult.DEFERRED;
        }
        // Adds to any chunks already awaited instead of replacing them.
        head.context().waitingChunks().addAll(missing);
        SoakTimings.deferStarted(head.getHeadId());
        SoakTimings.planDeferCycle();
        LOGGER.debug("[TRACK-EXPAND] Head {} waits for {} chunks", head.getHeadNumber(), missing.size());
        return StepResult.DEFERRED;
    }

    /** Blocks ahead (up to {@link #LOOKAHEAD}) before the first position in an unloaded chunk. */
    private int loadedDistanceAhead(BlockPos start, Direction direction) {
        for (int d = 1; d <= LOOKAHEAD; d++) {
            // Returns the last loaded distance: loaded for 1..20 and unloaded at 21 gives 20, and
            // 0 when the very next block is unloaded.
            if (!ChunkCoordinateUtil.isChunkLoaded(level, start.relative(direction, d))) return d - 1;
        }
        return LOOKAHEAD;
    }

    // ---- carrying out a decision -----------------------------------------------------------

    /** Where the track of a carried-out decision ends and how the head leaves it. */
    record Placed(BlockPos end, Direction direction, @Nullable DiagonalDirection diagonal, int blocks) {}

    private StepResult place(TrackExpansionHead head, PlacementDecision decision, BlockPos start,
                             Direction entryDirection, long startNanos) {
        Placed placed;
        try {
            placed = execute(head, decision, start, entryDirection);
        } catch (RuntimeException e) {
            LOGGER.error("[TRACK-EXPAND] Head {} could not place {}: {}", head.getHeadNumber(), decision, e.toString(), e);
            // An exception while placing counts the same as a backend that placed nothing.
            placed = null;
        }
        SoakTimings.recordSegmentPlace(startNanos, placed != null);
        if (placed == null) {
            return onPlacementFailed(head, decision, start);
        }

        // The head must move first: recordShape reads the head's new position, and
        // enqueueCompanion reads its new position and state.
        head.advanceTo(placed.end(), placed.direction(), placed.diagonal(), placed.blocks());
        if (decision.getType() == PlacementDecision.Type.STRAIGHT) {
            // Events only go beside straights, at the decision's own start when it has one.
            placeEvent(head, decision.getStart() != null ? decision.getStart() : start, placed);
        }
        recordShape(head, decision);
        // A success clears the failure count, the stall clock and the idle-log flag.
        head.context().clearReplanFailures();
        head.context().resetStallClock();
        head.context().setIdleDiagLogged(false);
        lastStepMillis.put(head.getHeadId(), System.currentTimeMillis());
        AutoLoadController.recordTrackBlocks(placed.blocks());
        head.context().onSegmentPlaced(decision.getType(), start, placed.end());
        // A station's own record is made as the head runs through it (traverseStation).
        if (decision.getType() != PlacementDecision.Type.STATION) {
            SoakDiagnostics.segmentPlaced(head, decision, start, entryDirection);
        }
        enqueueCompanion(head, decision, entryDirection);
        dirty = true;
        return StepResult.PLACED;
    }

    private StepResult onPlacementFailed(TrackExpansionHead head, PlacementDecision decision, BlockPos start) {
        BlockPos shapeEnd = decision.getEndpoint(start, head.getDirection());
        // The rails' footprint reaches past the shape's ends (IR's gauge-wide cells and their one-block margin).
        Set<ChunkPos> box = shapeEnd == null ? Set.of() : ConnectedBoundaryTracker.getChunksSpannedBySegment(
            new BlockPos(Math.min(start.getX(), shapeEnd.getX()) - FOOTPRINT_MARGIN, 0,
                Math.min(start.getZ(), shapeEnd.getZ()) - FOOTPRINT_MARGIN),
            new BlockPos(Math.max(start.getX(), shapeEnd.getX()) + FOOTPRINT_MARGIN, 0,
                Math.max(start.getZ(), shapeEnd.getZ()) + FOOTPRINT_MARGIN));
        if (box.stream().anyMatch(c -> ChunkCoordinateUtil.getLoadedChunk(level, c) == null)) {
            // The backend leaves a shape over chunks not all loaded for a retry (a curve off the corridor): wait for them.
            // The path it came from lays the same shape then; a terrain plan whose shape was changed is planned again.
            if (decision.getPath() != null) {
                // The path's cursor has already moved past this segment, so it is stepped back to
                // lay the same shape again.
                decision.getPath().retrySegment();
            } else {
                head.getTerrainPlanState().clearApproachPath();
            }
            return deferForChunks(head, box);
        }
        HeadContext context = head.context();
        int failures = context.recordNoGeometryExecutionFailure(start);
        // The obstacle is recorded at the shape's end when known, else at the head.
        BlockPos end = decision.getEndpoint(start, head.getDirection());
        context.recordExecutionObstacle(end != null ? end : start);
        // A planned path that can't be laid is re-planned from here.
        head.getTerrainPlanState().clearApproachPath();
        accrueStall(head);
        // Escalation is armed from the escalate threshold onward, and the head retires at the
        // give-up threshold.
        if (failures >= HeadContext.EXECUTION_FAILURE_ESCALATE_THRESHOLD) {
            context.armExecutionEscalation();
        }
        LOGGER.warn("[TRACK-EXPAND] Head {} failed to place {} at {} ({} in a row)", head.getHeadNumber(),
            decision.getType(), start.toShortString(), failures);
        if (failures >= HeadContext.GIVE_UP_THRESHOLD) {
            retire(head, "EXECUTION_FAILED", failures + " failed placements at " + start.toShortString());
            return StepResult.STOPPED;
        }
        return StepResult.FAILED;
    }

    private void accrueStall(TrackExpansionHead head) {
        long now = System.currentTimeMillis();
        // put() returns the previous time. The first call only records the time, and later calls
        // add the time since the last placement or stall.
        Long last = lastStepMillis.put(head.getHeadId(), now);
        if (last != null) head.context().accrueActiveStall(now - last);
    }

    private void retire(TrackExpansionHead head, String kind, String detail) {
        // Completion comes first, and waits, countdowns and chunk claims are released with it, so
        // no later event resumes a retired head.
        head.markComplete();
        head.context().onRetire();
        head.context().waitingChunks().clear();
        deferSteps.remove(head.getHeadId());
        lastStepMillis.remove(head.getHeadId());
        ConnectedBoundaryTracker.releaseClaimsForHead(level, head.getHeadId());
        headManager.onHeadRetired(head);
        SoakTimings.deferEnded(head.getHeadId());
        SoakDiagnostics.terminalFailure(head, kind, detail);
        LOGGER.info("[TRACK STOPPED] Head {} stopped at {}: {}", head.getHeadNumber(),
            head.getPosition().toShortString(), detail);
        dirty = true;
    }

    /** Curve history after a placement. */
    private static void recordShape(TrackExpansionHead head, PlacementDecision decision) {
        switch (decision.getType()) {
            case CURVE -> {
                CurveParameterDecider.CurveParameters params = decision.getCurveParams();
                // A curve without parameters is recorded as of(false).
                head.recordCurve(CurveTrackingState.CurveDirection.of(params != null && params.turnLeft), false);
            }
            case DIAGONAL_ENTRY, DIAGONAL_EXIT -> head.recordCurve(CurveTrackingState.CurveDirection.NONE, false);
            case SCURVE_45 -> {
                head.recordCurve(CurveTrackingState.CurveDirection.of(decision.isScurve45ShiftLeft()), false);
                head.recordLateral();
            }
            default -> {
                BlockPos start = decision.getStart();
                BlockPos end = head.getPosition();
                // Straight-run history counts the Manhattan blocks from the decision's start to
                // the head's new position; 0 without a start.
                int blocks = start == null ? 0 : Math.abs(end.getX() - start.getX()) + Math.abs(end.getZ() - start.getZ());
                head.recordStraight(blocks);
                if (decision.getType() == PlacementDecision.Type.BEZIER && start != null
                        && lateralOf(start, end, head.getDirection()) != 0) {
                    head.recordLateral();
                }
            }
        }
    }

    private static int lateralOf(BlockPos start, BlockPos end, Direction dir) {
        // The sideways axis is Z for a head on the X axis, and X otherwise.
        return dir.getAxis() == Direction.Axis.X ? end.getZ() - start.getZ() : end.getX() - start.getX();
    }

    /**
     * Lays the decision's track through the active backend. Returns where it ends, or null when the
     * backend placed nothing.
     */
    @Nullable
    Placed execute(TrackExpansionHead head, PlacementDecision decision, BlockPos start, Direction headDirection) {
        UUID id = head.getHeadId();
        // The decision's direction and start override the head's own.
        Direction dir = decision.getDirection() != null ? decision.getDirection() : headDirection;
        BlockPos from = decision.getStart() != null ? decision.getStart() : start;
        PlacementContext ctx = PlacementContext.forHead(level, config, head, decision);
        // Tunnels get no supports; every other type places supports through the same context.
        PlacementContext supports = decision.getType() == PlacementDecision.Type.TUNNEL
            || decision.getType() == PlacementDecision.Type.ELEVATED_TUNNEL ? null : ctx;
        return switch (decision.getType()) {
            case STRAIGHT, TUNNEL -> {
                BlockPos end = decision.getEndpoint(from, dir);
                if (end == null) yield null;
                // A run whose end differs in height is laid as a bezier in a fixed direction
                // instead of a straight.
                yield end.getY() == from.getY()
                    ? placeStraight(from, end, dir, id, supports)
                    : placeBezier(from, end, dir, dir, end.getY() - from.getY(), id, supports);
            }
            // These types always carry an explicit end. Without a turn the bezier leaves in the
            // start direction.
            case BEZIER, ELEVATED_TUNNEL, BRIDGE -> placeBezier(from, decision.getEnd(), dir,
                decision.getEndDirection() != null ? decision.getEndDirection() : dir,
                decision.getEnd().getY() - from.getY(), id, supports);
            case CURVE -> placeCurve(decision.getCurveParams(), id, supports);
            case DIAGONAL_STRAIGHT -> {
                DiagonalPlacementResult result = TrackBackends.placeDiagonal(level, from, decision.getEnd(),
                    decision.getDiagonal(), id);
                if (!result.success) yield null;
                BlockPos end = result.endpoint != null ? result.endpoint : decision.getEnd();
                // The head keeps its cardinal heading and gains the diagonal; blocks are the
                // Manhattan run actually laid.
                yield new Placed(end, headDirection, decision.getDiagonal(), horizontal(from, end));
            }
            case DIAGONAL_ENTRY -> placeTransition(from, decision.getEnd(), dir, decision.getDiagonal(), true, id);
            case DIAGONAL_EXIT -> placeTransition(from, decision.getEnd(), dir, decision.getDiagonal(), false, id);
            case SCURVE_45 -> placeSCurve(decision, from, dir, id);
            case STATION -> traverseStation(head, from, dir);
            case BRANCH -> placeBranch(head, decision, from, dir, id, supports);
            case INVALID, DEFER -> null;
        };
    }

    @Nullable
    private Placed placeStraight(BlockPos from, BlockPos end, Direction dir, UUID id,
                                 @Nullable PlacementContext supports) {
        StraightPlacementResult result = TrackBackends.placeStraight(level, from, end, dir, id);
        if (!result.success) return null;
        BlockPos actual = result.endpoint != null ? result.endpoint : end;
        // Clearing and supports follow the backend's actual end, which may differ from the
        // requested one.
        DeferredTerrainClearer.queueStraightClearing(level, from, actual, dir, 0, null);
        if (supports != null) SupportPlacementService.placeSupportsAlongStraight(supports, from, actual);
        return new Placed(actual, dir, null, horizontal(from, actual));
    }

    @Nullable
    private Placed placeBezier(BlockPos from, BlockPos end, Direction startDir, Direction endDir, int elevation,
                               UUID id, @Nullable PlacementContext supports) {
        BezierPlacementRequest request = BezierPlacementRequest.builder(from, end, startDir, endDir)
            .elevationChange(elevation)
            .config(config)
            .headId(id)
            .build();
        BezierConnectionResult result = TrackBackends.placeCurve(level, request);
        PlacementClearingQueue.queueClearingFor(level, request, result);
        if (!result.success) {
            // A partial placement laid the straight approach: the head continues from there.
            BlockPos partial = result.partialStraightEndpoint;
            // The head continues from a partial straight approach. If nothing was laid past the
            // start, the placement has failed.
            return partial != null && !partial.equals(from)
                ? new Placed(partial, startDir, null, horizontal(from, partial))
                : null;
        }
        BlockPos actual = result.actualEndpoint != null ? result.actualEndpoint : end;
        if (supports != null) SupportPlacementService.placeSupportsAlongBezier(supports, result, from);
        return new Placed(actual, endDir, null, horizontal(from, actual));
    }

    @Nullable
    private Placed placeCurve(@Nullable CurveParameterDecider.CurveParameters params, UUID id,
                              @Nullable PlacementContext supports) {
        if (params == null) return null;
        // A half-angle curve is laid as a diagonal entry, so the head leaves on the diagonal.
        if (params.angle == CurveParameterDecider.HALF_ANGLE) {
            DiagonalDirection diagonal = DiagonalDirection.from45Turn(params.trackDirection, params.turnLeft);
            return placeTransition(params.start, params.end, params.trackDirection, diagonal, true, id);
        }
        return placeBezier(params.start, params.end, params.trackDirection, params.endDirection(),
            params.elevationChange, id, supports);
    }

    @Nullable
    private Placed placeTransition(BlockPos from, BlockPos end, Direction cardinal, DiagonalDirection diagonal,
                                   boolean entering, UUID id) {
        BezierConnectionResult result = TrackBackends.placeDiagonalTransition(level, from, end, cardinal, diagonal,
            entering, id, false);
        if (!result.success) return null;
        BlockPos actual = result.actualEndpoint != null ? result.actualEndpoint : end;
        // Entering gives the head the diagonal; an exit clears it. The cardinal stays the same in
        // both cases.
        return new Placed(actual, cardinal, entering ? diagonal : null, horizontal(from, actual));
    }

    /** Entry arc, diagonal run, exit arc: the head ends shifted sideways, facing the way it came. */
    @Nullable
    private Placed placeSCurve(PlacementDecision decision, BlockPos from, Direction dir, UUID id) {
        DiagonalDirection diagonal = DiagonalDirection.from45Turn(dir, decision.isScurve45ShiftLeft());
        int radius = decision.getScurve45Radius();
        int length = decision.getScurve45DiagonalLength();
        int elevation = decision.getElevationChange();
        // Diagonal track can't slope: the arcs share the height change (as SCurve45TrackPlacer splits it).
        int entryElev = elevation / 2;
        PlacementDecision entry = PlacementDecision.diagonalEntry(from, dir, diagonal, radius, entryElev, null);
        Placed first = placeTransition(from, entry.getEnd(), dir, diagonal, true, id);
        if (first == null) return null;
        BlockPos runEnd = first.end();
        if (length > 0) {
            // The diagonal run keeps the height the entry arc reached.
            BlockPos target = runEnd.offset(diagonal.getStepX() * length, 0, diagonal.getStepZ() * length);
            DiagonalPlacementResult run = TrackBackends.placeDiagonal(level, runEnd, target, diagonal, id);
            if (!run.success) return null;
            runEnd = run.endpoint != null ? run.endpoint : target;
        }
        PlacementDecision exit = PlacementDecision.diagonalExit(runEnd, diagonal, dir, radius,
            elevation - (runEnd.getY() - from.getY()), null);
        Placed last = placeTransition(runEnd, exit.getEnd(), dir, diagonal, false, id);
        if (last == null) return null;
        return new Placed(last.end(), dir, null, horizontal(from, last.end()));
    }

    /**
     * The head arrived at its station's entry: it continues from the station's far end, in the
     * station's track direction.
     */
    @Nullable
    private Placed traverseStation(TrackExpansionHead head, BlockPos entry, Direction dir) {
        var station = head.getVillageState().getPlacedStation();
        // Without a successfully placed station that has a track end, the step counts as a failed
        // placement.
        if (station == null || !station.success || station.trackEnd == null) return null;
        Direction travel = station.trackDirection != null ? station.trackDirection : dir;
        SoakDiagnostics.stationTraversed(head, entry, station.trackEnd, travel);
        return new Placed(station.trackEnd, travel, null, horizontal(entry, station.trackEnd));
    }

    /**
     * The main line goes on straight through a junction and a child head leaves it sideways: from a
     * native switch's branch end when the backend has switches, else (Create) from the end of a 90°
     * curve leaving the straight at its start. A failed switch leaves the plain straight.
     */
    @Nullable
    private Placed placeBranch(TrackExpansionHead head, PlacementDecision decision, BlockPos from, Direction dir,
                               UUID id, @Nullable PlacementContext supports) {
        BlockPos end = decision.getEndpoint(from, dir);
        Direction branchDir = decision.getBranchDirection();
        if (end == null) return null;
        // A missing branch direction, one on the main line's axis, or a head with branching
        // disabled is laid as a plain straight.
        if (branchDir == null || branchDir.getAxis() == dir.getAxis() || head.isBranchingDisabled()) {
            return placeStraight(from, end, dir, id, supports);
        }
        int radius = RailwaysUntoldConfig.getMinCurveRadius();
        UUID childId = UUID.randomUUID();
        NativeSwitchResult junction = TrackBackends.supportsNativeSwitches()
            ? TrackBackends.placeNativeSwitch(level, new NativeSwitchRequest(from, dir, branchDir, radius, id, childId))
            : NativeSwitchResult.unsupported();
        boolean switched = junction.status == NativeSwitchResult.Status.SUCCESS;
        BlockPos through = switched ? junction.throughEndpoint : from;
        // When the switch already reaches the intended end, the main line needs no more track.
        Placed main = horizontal(from, through) >= horizontal(from, end) ? new Placed(through, dir, null, 0)
            : placeStraight(through, end, dir, id, supports);
        // A switch was laid, so a failed straight after it still leaves the head at the switch's
        // through end.
        if (main == null && switched) main = new Placed(through, dir, null, 0); // the head goes on from the switch laid
        if (main == null) return null;
        // Only backends without native switches get a curve. A switch that failed in another way
        // gets neither curve nor child head.
        Placed curve = junction.status != NativeSwitchResult.Status.UNSUPPORTED ? null : placeBezier(from,
            CurveEndpointMath.calculateCurveEndpoint(from, dir, branchDir == dir.getCounterClockWise(), 90, radius, 0),
            dir, branchDir, 0, childId, null);
        BlockPos branchStart = switched ? junction.branchEndpoint
            : curve != null && curve.direction() == branchDir ? curve.end() : null;
        // The child runs its first step now, inside this head's step, and that step saves if
        // anything changed.
        if (branchStart != null) triggerExpansion(headManager.createBranchHead(head, childId, branchStart, branchDir));
        return new Placed(main.end(), dir, null, horizontal(from, main.end()));
    }

    private static int horizontal(BlockPos a, BlockPos b) {
        return Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ());
    }

    // ---- companion track -------------------------------------------------------------------

    /**
     * Every {@link #EVENT_SPACING} blocks of a head's track, a straight long enough for it gets an event
     * structure (datapack definitions, or the config folder's custom events) beside its start.
     */
    private void placeEvent(TrackExpansionHead head, BlockPos from, Placed straight) {
        // Needs EVENT_SPACING blocks since the last event, and a flat straight.
        if (head.getBlocksSinceLastEvent() < EVENT_SPACING || straight.end().getY() != from.getY()) return;
        // Seeded from the world seed and the position, so the same spot always draws the same
        // event.
        var event = EventDefinitionLoader.INSTANCE.selectEvent(RandomSource.create(level.getSeed() ^ from.asLong()));
        // The event's track span must fit within the blocks just laid.
        if (event == null || event.validation.trackStart.distManhattan(event.validation.trackEnd) > straight.blocks()) return;
        var result = SchematicPlacer.placeEvent(level, event.schematic, event.validation, from, straight.direction());
        if (result.success) head.resetBlocksSinceLastEvent();
    }

    /** Main-line heads run double track: the companion of the segment just laid is queued. */
    private void enqueueCompanion(TrackExpansionHead head, PlacementDecision decision, Direction entryDirection) {
        // Branch and diagonal heads run single track. Clearing the flag makes the next companion
        // run diverge again.
        if (head.getBranchDepth() > 0 || head.isDiagonal()) {
            companionRunning.remove(head.getHeadId());
            return;
        }
        CompanionPlanner.Inputs inputs = new CompanionPlanner.Inputs(
            head.getInitialDirection(),
            entryDirection,
            head.getPosition(),
            head.getBranchDepth(),
            CompanionGeometry.separation(RailwaysUntoldConfig.getHorizontalExpansion()),
            RailwaysUntoldConfig.getMinCurveRadius(),
            Math.max(1, decision.getDistance()));
        CompanionPlanner.CompanionPlan plan = CompanionPlanner.plan(decision, inputs);
        if (plan.isSkip()) {
            companionRunning.remove(head.getHeadId());
            LOGGER.debug("[COMPANION] Head {}: {}", head.getHeadNumber(), plan.skipReason());
            return;
        }
        List<CompanionSegmentSpec> specs = new ArrayList<>(plan.segments());
        if (!companionRunning.contains(head.getHeadId())) {
            // A companion run (from the start, or again after a station) leaves the primary track.
            CompanionSegmentSpec first = CompanionPlanner.divergeFrom(decision.getStart(), specs.get(0));
            // Nothing is queued and the flag stays unset, so the next segment tries to diverge
            // again.
            if (first == null) {
                LOGGER.debug("[COMPANION] Head {}: {} can't leave the primary track", head.getHeadNumber(),
                    specs.get(0).label());
                return;
            }
            specs.set(0, first);
            companionRunning.add(head.getHeadId());
        }
        for (CompanionSegmentSpec spec : specs) {
            DeferredCompanionQueue.enqueue(level, new CompanionSegmentSpec.Pending(spec, head.getHeadId()));
        }
    }
}
