package com.prilevik.railwaysuntold.worldgen.head;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CompileRecord;
import com.prilevik.railwaysuntold.worldgen.planner.noise.PlanSignature;
import com.prilevik.railwaysuntold.worldgen.planner.noise.PrecisionRoute;
import com.prilevik.railwaysuntold.worldgen.planner.noise.ReplayRecord;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Holds the mutable per-head state of one rail head. {@link #onRetire()} clears the crossing,
 * at-grade, city-passthrough, convergence, replan and failed-plan state when the head retires.
 */
public final class HeadContext {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Outcome of {@link #recordReplanAndCheck}. */
    public record EscalationCheck(boolean shouldEscalate, boolean shouldGiveUp, int targetCount, int posCount) {}

    /** A staged request to cross existing track at {@code point}. */
    public record ForcedCrossing(BlockPos point, boolean preferUnder) {}

    /** The track segment recorded as blocking this head, with optional blocked/blocker spans. */
    public record TrackBlocker(UUID segmentId, @Nullable UUID predecessorId, @Nullable UUID headId,
            BlockPos crossingPoint, @Nullable BlockPos spanStart, @Nullable BlockPos spanEnd,
            @Nullable BlockPos blockerStart, @Nullable BlockPos blockerEnd) {
        /**
         * Shorthand for a blocker with no span positions; all four spans are null.
         */
        public TrackBlocker(UUID segmentId, @Nullable UUID predecessorId, @Nullable UUID headId, BlockPos crossingPoint) {
            this(segmentId, predecessorId, headId, crossingPoint, null, null, null, null);
        }
    }

    /** Authorization for one at-grade crossing of a segment (or its direct neighbour in the same head). */
    public record AtGradeAuthorization(UUID segmentId, @Nullable UUID predecessorId, @Nullable UUID headId,
            BlockPos crossingPoint) {
        /**
         * Shorthand with no predecessor or head, so permits matches only the exact segment.
         */
        public AtGradeAuthorization(UUID segmentId, BlockPos crossingPoint) {
            this(segmentId, null, null, crossingPoint);
        }

        public boolean permits(BoundarySegmentData.ConnectedSegment segment) {
            if (segment == null) {
                return false;
            }
            if (segmentId.equals(segment.segmentId)) {
                return true;
            }
            // Within the same head, the authorized segment's successor or predecessor is also permitted.
            if (headId != null && headId.equals(segment.headId)) {
                // Only inside the same head: this permits the segment whose predecessor is the
                // authorized one, or the authorized segment's own predecessor. With a null headId
                // only the exact segment is permitted.
                return segmentId.equals(segment.predecessorId)
                        || predecessorId != null && predecessorId.equals(segment.segmentId);
            }
            return false;
        }
    }

    /** Same-target replans before escalating. */
    public static final int ESCALATE_THRESHOLD = 3;
    /** Same-position replans before giving up. */
    public static final int GIVE_UP_THRESHOLD = 12;

    private final UUID headId;

    // --- busy head requested a forced track crossing for its next geometry submission ---
    private final AtomicReference<ForcedCrossing> pendingForcedCrossing = new AtomicReference<>();
    private volatile boolean forcedCrossingAttempted;
    // One-shot at-grade crossing authorization.
    private volatile AtGradeAuthorization atGradeAuthorization;
    private volatile boolean atGradeAttempted;
    // The most recent track segment recorded as blocking this head.
    private volatile TrackBlocker lastTrackBlocker;

    // City passthrough fallback.
    private volatile boolean cityPassthroughAllowed;
    private volatile boolean cityPassthroughAttempted;

    // Set while a parallel convergence is pending.
    private volatile boolean parallelConverging;

    // --- straight-segment continuity gate (the "kink-splice" shield) ----------------------------
    // [dx, dz] of the last straight this head laid; reset when a curve-like segment is placed.
    private int[] lastStraightTravel;

    // --- re-plan failure accounting ---
    private BlockPos lastFailurePos;
    private BlockPos lastFailureTarget;
    private int sameTargetFailures;
    private int samePositionFailures;
    // Structure-conflict rejections; reset explicitly by resetStructureConflictRejects.
    private int structureConflictRejects;

    // --- local village blacklist + village search cooldown --------------------------------------------
    private final Set<UUID> locallySkippedVillages = ConcurrentHashMap.newKeySet();
    /**
     * Long.MIN_VALUE marks that no village search has happened yet.
     */
    private long lastVillageSearchTick = Long.MIN_VALUE; // per-head village search cooldown

    // --- stuck-head escalation ---
    private long activeStallMs;               // accumulated active stall time
    private int stallKicks;                   // escalation rung
    private boolean idleDiagLogged;           // whether the idle diagnostic has already been logged
    private int idleDiagSuppressed;           // suppressed idle-diag calls (re-logs every IDLE_DIAG_RELOG_TICKS)

    // --- chunk commitment ---
    private final Set<ChunkPos> heldChunks = ConcurrentHashMap.newKeySet();
    private final Set<ChunkPos> waitingChunks = ConcurrentHashMap.newKeySet();
    // Pinned chunks and their deadline. Null = nothing pinned.
    private volatile Set<ChunkPos> commitmentPin;
    private volatile long commitmentPinDeadline;

    // --- route generation, last replay/compile records, and once-only anomaly gates --------------
    private final AtomicLong routeGeneration = new AtomicLong();
    private volatile ReplayRecord lastReplay;
    private volatile CompileRecord lastCompile;
    // Once-only anomaly gates, re-armed by rearmAnomalyGates.
    private volatile boolean replayAnomalyLogged;
    private volatile boolean compileAnomalyLogged;

    // --- PathBuilder plan memo ---
    // The signature + route of the last planned attempt that failed.
    @Nullable private PlanSignature lastFailedPlanSignature;
    @Nullable private PrecisionRoute lastFailedPlanRoute;

    public HeadContext(UUID headId) {
        this.headId = headId;
    }

    /** Stage a forced crossing at the collision point and mark it attempted. */
    public void forceCrossing(BlockPos collision, boolean preferUnder) {
        pendingForcedCrossing.set(new ForcedCrossing(collision, preferUnder));
        // The attempted flag stays true until clearForcedCrossing or onRetire, so the head can
        // tell that a forced crossing was already tried.
        forcedCrossingAttempted = true;
    }

    /** Take the staged crossing request, if any. */
    @Nullable public ForcedCrossing consumeForcedCrossing() {
        // getAndSet hands the request to exactly one caller. The attempted flag stays set after
        // the request is consumed.
        return pendingForcedCrossing.getAndSet(null);
    }

    public boolean hasAttemptedForcedCrossing() {
        return forcedCrossingAttempted;
    }

    /** Clear the staged crossing and its attempted flag. */
    public void clearForcedCrossing() {
        pendingForcedCrossing.set(null);
        forcedCrossingAttempted = false;
    }

    /** Authorize one at-grade crossing of the given segment and mark it attempted. */
    public void allowAtGrade(
            UUID segmentId,
            @Nullable UUID predecessorId,
            @Nullable UUID blockerHeadId,
            BlockPos crossingPoint) {
        atGradeAuthorization = new AtGradeAuthorization(
                segmentId, predecessorId, blockerHeadId, crossingPoint);
        // Like the forced crossing, the attempted flag outlives the authorization until
        // clearAtGrade runs.
        atGradeAttempted = true;
    }

    @Nullable public AtGradeAuthorization atGradeAuthorization() {
        return atGradeAuthorization;
    }

    public boolean hasAttemptedAtGrade() {
        return atGradeAttempted;
    }

    public void clearAtGrade() {
        atGradeAuthorization = null;
        atGradeAttempted = false;
    }

    /** Record the segment that blocks this head's current work. */
    public void recordTrackBlocker(
            UUID segmentId,
            @Nullable UUID predecessorId,
            @Nullable UUID blockerHeadId,
            BlockPos crossingPoint) {
        lastTrackBlocker = new TrackBlocker(
                segmentId, predecessorId, blockerHeadId, crossingPoint);
    }

    /** Also retains the blocked and blocker spans. */
    public void recordTrackBlocker(
            UUID segmentId,
            @Nullable UUID predecessorId,
            @Nullable UUID blockerHeadId,
            BlockPos crossingPoint,
            @Nullable BlockPos spanStart,
            @Nullable BlockPos spanEnd,
            @Nullable BlockPos blockerStart,
            @Nullable BlockPos blockerEnd) {
        lastTrackBlocker = new TrackBlocker(
                segmentId,
                predecessorId,
                blockerHeadId,
                crossingPoint,
                spanStart,
                spanEnd,
                blockerStart,
                blockerEnd);
    }

    @Nullable public TrackBlocker lastTrackBlocker() {
        return lastTrackBlocker;
    }

    public void clearLastTrackBlocker() {
        lastTrackBlocker = null;
    }

    /** Allow city passthrough and mark it attempted. */
    public void allowCityPassthrough() {
        cityPassthroughAllowed = true;
        // The attempted flag stays set until clearCityPassthrough, even if the allowance is read.
        cityPassthroughAttempted = true;
    }

    public boolean isCityPassthroughAllowed() {
        return cityPassthroughAllowed;
    }

    public boolean hasAttemptedCityPassthrough() {
        return cityPassthroughAttempted;
    }

    public void clearCityPassthrough() {
        cityPassthroughAllowed = false;
        cityPassthroughAttempted = false;
    }

    // ─── local village blacklist + village search cooldown ─────────────────────────
    /** A search is due unless one ran within {@code cooldownTicks}; a due search starts the cooldown. */
    public boolean beginVillageSearchIfDue(long gameTime, long cooldownTicks) {
        // Long.MIN_VALUE means no search has run yet, and it also keeps the subtraction from
        // overflowing. A gameTime earlier than the last search counts as due. With last = 100 and
        // cooldown = 40, tick 139 is refused and tick 140 starts a new search.
        if (lastVillageSearchTick != Long.MIN_VALUE
                && gameTime >= lastVillageSearchTick
                && gameTime - lastVillageSearchTick < cooldownTicks) return false;
        lastVillageSearchTick = gameTime;
        return true;
    }

    /** Restart the village search cooldown at {@code gameTime}. */
    public void recordVillageSearch(long gameTime) {
        lastVillageSearchTick = gameTime;
    }

    public void markConverging() { parallelConverging = true; }

    public boolean isConverging() { return parallelConverging; }

    public void clearConverging() { parallelConverging = false; }

    // ─── straight-segment continuity ────────────────────────────────────────

    /**
     * Returns true iff this placement is a straight bending sharply off the previous straight's
     * heading with no curve between. Curve-like segments reset the tracker. Logs WARN on a hit.
     */
    public boolean onSegmentPlaced(PlacementDecision.Type type, BlockPos start, BlockPos end) {
        if (type == null || start == null || end == null) return false;
        if (isCurveLike(type)) { lastStraightTravel = null; return false; }
        if (!isStraightLike(type)) return false;
        int dx = end.getX() - start.getX();
        int dz = end.getZ() - start.getZ();
        // A zero-length straight is ignored without touching the tracker, since it has no heading
        // to compare.
        if (dx == 0 && dz == 0) return false;
        int[] prev = lastStraightTravel;
        // The tracker moves to this straight before the comparison, so a kinked straight still
        // becomes the reference for the next one.
        lastStraightTravel = new int[]{dx, dz};
        if (prev == null) return false;
        // Cosine of the turn between the previous straight and this one. With a previous travel of
        // [10, 0] and a new one of [10, 10], dot = 100 and mag = sqrt(100 * 200) ≈ 141.4. That
        // gives 0.707, about 45 degrees, which is below cos 35° ≈ 0.819, so it counts as a kink.
        double dot = prev[0] * dx + prev[1] * dz;
        double mag = Math.sqrt(((double) prev[0] * prev[0] + (double) prev[1] * prev[1])
            * ((double) dx * dx + (double) dz * dz));
        if (mag > 0 && dot / mag < MIN_CONTINUITY_COS) {
            // Clamp to [-1, 1] before acos, because rounding can push the ratio slightly past ±1
            // and acos would then return NaN. The degree value only feeds the log message.
            int deg = (int) Math.round(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / mag)))));
            LOGGER.warn("[PLACE-KINK] head {}: {} bends {} deg off the previous straight with no curve between, at {} - kink-splice (a recompile laid a straight onto a mismatched tip)",
                headId, type, deg, start.toShortString());
            return true;
        }
        return false;
    }

    // A bend sharper than this between two straights with no curve between is a kink.
    private static final double MIN_CONTINUITY_DEGREES = 35.0;
    /**
     * Precomputed cosine so the per-placement test compares ratios directly, without calling acos.
     */
    private static final double MIN_CONTINUITY_COS = Math.cos(Math.toRadians(MIN_CONTINUITY_DEGREES));

    private static boolean isCurveLike(PlacementDecision.Type t) {
        // BEZIER and ELEVATED_TUNNEL are listed in isStraightLike as well. onSegmentPlaced tests
        // this method first, so those two types always reset the tracker.
        return t == PlacementDecision.Type.CURVE
            || t == PlacementDecision.Type.BEZIER
            || t == PlacementDecision.Type.SCURVE_45
            || t == PlacementDecision.Type.DIAGONAL_ENTRY
            || t == PlacementDecision.Type.DIAGONAL_EXIT
            || t == PlacementDecision.Type.BRANCH
            || t == PlacementDecision.Type.ELEVATED_TUNNEL;
    }

    private static boolean isStraightLike(PlacementDecision.Type t) {
        return t == PlacementDecision.Type.BEZIER
            || t == PlacementDecision.Type.STRAIGHT
            || t == PlacementDecision.Type.BRIDGE
            || t == PlacementDecision.Type.TUNNEL
            || t == PlacementDecision.Type.ELEVATED_TUNNEL
            || t == PlacementDecision.Type.DIAGONAL_STRAIGHT;
    }

    // ─── re-plan failure accounting ──────────────────────────────────────────

    /**
     * Record a re-plan failure at {@code pos} toward {@code target}; return the escalation tier:
     * {@code shouldEscalate} once {@link #ESCALATE_THRESHOLD} failures hit the same position and target,
     * {@code shouldGiveUp} once {@link #GIVE_UP_THRESHOLD} failures hit the same position, or neither.
     * On give-up all accounting is cleared; on escalate the same-target count restarts.
     */
    public EscalationCheck recordReplanAndCheck(BlockPos pos, BlockPos target) {
        boolean samePos = lastFailurePos != null && lastFailurePos.equals(pos);
        // A target only counts as repeated when the position also matches. Moving to a new
        // position restarts both counts at 1. Changing only the target restarts the target count
        // but keeps the position count going.
        boolean sameTarget = samePos && lastFailureTarget != null && lastFailureTarget.equals(target);
        int count = sameTarget ? sameTargetFailures + 1 : 1;
        int posFailures = samePos ? samePositionFailures + 1 : 1;
        // Give-up is checked before escalation, so on the 12th failure at one position give-up
        // wins even when the same-target count would also escalate. clearReplanFailures also
        // empties the execution obstacles and the no-geometry count and drops the pending
        // escalation latch.
        if (posFailures >= GIVE_UP_THRESHOLD) {
            clearReplanFailures();
            return new EscalationCheck(false, true, count, posFailures);
        }
        lastFailurePos = pos;
        lastFailureTarget = target;
        samePositionFailures = posFailures;
        // Same position and target escalate on the 3rd failure. The count then restarts from 0, so
        // further escalations come on the 6th and 9th, and the 12th gives up instead.
        if (count >= ESCALATE_THRESHOLD) {
            sameTargetFailures = 0;
            return new EscalationCheck(true, false, count, posFailures);
        }
        sameTargetFailures = count;
        return new EscalationCheck(false, false, count, posFailures);
    }

    /** Clear all replan-failure accounting, execution obstacles and the pending execution escalation. */
    public void clearReplanFailures() {
        lastFailurePos = null;
        lastFailureTarget = null;
        sameTargetFailures = 0;
        samePositionFailures = 0;
        executionFailureObstacles.clear();
        lastNoGeometryFailurePos = null;
        noGeometryExecutionFailures = 0;
        pendingExecutionEscalation = false;
    }

    // ─── repeated execution failure ────────────────
    /** A physical obstacle recorded from an execution failure. */
    public record ExecutionObstacle(
            BlockPos crossingPoint,
            @Nullable BlockPos spanStart,
            @Nullable BlockPos spanEnd,
            @Nullable BlockPos blockerStart,
            @Nullable BlockPos blockerEnd) {}

    // At most one obstacle per chunk, capped at MAX_EXECUTION_OBSTACLES.
    private final List<ExecutionObstacle> executionFailureObstacles = new ArrayList<>();
    // Consecutive no-geometry execution failures at the same position.
    private BlockPos lastNoGeometryFailurePos;
    private int noGeometryExecutionFailures;
    // One-shot execution escalation latch.
    private boolean pendingExecutionEscalation;
    private int stationCommitDefers;
    /**
     * Counted in shouldEmitIdleDiag calls, not game ticks.
     */
    private static final int IDLE_DIAG_RELOG_TICKS = 200;
    public static final int EXECUTION_FAILURE_ESCALATE_THRESHOLD = 3;
    private static final int MAX_EXECUTION_OBSTACLES = 8;

    /** Record an obstacle at {@code crossingPoint} without spans. */
    public boolean recordExecutionObstacle(@Nullable BlockPos crossingPoint) {
        return recordExecutionObstacle(crossingPoint, null, null, null, null);
    }

    /** Record an obstacle unless its chunk is already known or the list is full; returns whether it was added. */
    public boolean recordExecutionObstacle(@Nullable BlockPos crossingPoint,
                                           @Nullable BlockPos spanStart, @Nullable BlockPos spanEnd,
                                           @Nullable BlockPos blockerStart, @Nullable BlockPos blockerEnd) {
        // A full list refuses new obstacles even from a new chunk. Dedup compares the chunk of
        // each crossing point, so two points in one chunk keep only the first.
        if (crossingPoint == null || executionFailureObstacles.size() >= MAX_EXECUTION_OBSTACLES) return false;
        ChunkPos chunk = new ChunkPos(crossingPoint);
        for (ExecutionObstacle known : executionFailureObstacles) {
            if (new ChunkPos(known.crossingPoint()).equals(chunk)) return false;
        }
        executionFailureObstacles.add(new ExecutionObstacle(
                crossingPoint, spanStart, spanEnd, blockerStart, blockerEnd));
        return true;
    }

    /** Snapshot of the recorded execution obstacles. */
    public List<ExecutionObstacle> executionFailureObstacles() {
        // Returns an immutable copy, so callers cannot change the list this head dedups against.
        return List.copyOf(executionFailureObstacles);
    }

    /**
     * Record a no-geometry failure at {@code pos}. Returns the running count at this position
     * (1 = first failure at a new position).
     */
    public int recordNoGeometryExecutionFailure(BlockPos pos) {
        boolean samePos = lastNoGeometryFailurePos != null && lastNoGeometryFailurePos.equals(pos);
        // A different position restarts the count at 1 and becomes the new reference position.
        noGeometryExecutionFailures = samePos ? noGeometryExecutionFailures + 1 : 1;
        lastNoGeometryFailurePos = pos;
        return noGeometryExecutionFailures;
    }

    /** Arm the one-shot execution escalation. */
    public void armExecutionEscalation() {
        pendingExecutionEscalation = true;
    }

    /** Read-and-clear the one-shot execution escalation latch. */
    public boolean consumePendingExecutionEscalation() {
        boolean pending = pendingExecutionEscalation;
        pendingExecutionEscalation = false;
        return pending;
    }

    public int incrementStructureConflictRejects() {
        return ++structureConflictRejects;
    }

    public int structureConflictRejects() {
        return structureConflictRejects;
    }

    public void resetStructureConflictRejects() {
        structureConflictRejects = 0;
    }

    public int incrementStationCommitDefers() {
        return ++stationCommitDefers;
    }

    /**
     * Station commit defers have no reset path in clearReplanFailures or onRetire other than this
     * method.
     */
    public void resetStationCommitDefers() {
        stationCommitDefers = 0;
    }

    public void skipVillageLocally(@Nullable UUID villageId) {
        if (villageId != null) {
            locallySkippedVillages.add(villageId);
        }
    }

    public boolean isVillageLocallySkipped(@Nullable UUID villageId) {
        return villageId != null && locallySkippedVillages.contains(villageId);
    }

    public long activeStallMs() {
        return activeStallMs;
    }

    /** Add a positive stall delta; non-positive deltas are ignored. */
    public void accrueActiveStall(long deltaMs) {
        // Only positive deltas count, so the accumulated stall time never goes down except through
        // resetStallClock.
        if (deltaMs > 0L) {
            activeStallMs += deltaMs;
        }
    }

    public void resetStallClock() {
        activeStallMs = 0L;
    }

    public int stallKicks() {
        return stallKicks;
    }

    public int incrementStallKicks() {
        return ++stallKicks;
    }

    public void resetStallKicks() {
        stallKicks = 0;
    }

    public void setIdleDiagLogged(boolean logged) {
        idleDiagLogged = logged;
        // Turning the flag off also zeroes the suppressed count, so the next shouldEmitIdleDiag
        // call logs right away.
        if (!logged) {
            idleDiagSuppressed = 0;
        }
    }

    /** True on the first call, then once every {@link #IDLE_DIAG_RELOG_TICKS} calls. */
    public boolean shouldEmitIdleDiag() {
        if (!idleDiagLogged) {
            idleDiagLogged = true;
            idleDiagSuppressed = 0;
            return true;
        }
        // This counts calls, not game ticks. Call 1 returns true, calls 2 to 200 return false, and
        // call 201 returns true again.
        if (++idleDiagSuppressed >= IDLE_DIAG_RELOG_TICKS) {
            idleDiagSuppressed = 0;
            return true;
        }
        return false;
    }

    public Set<ChunkPos> heldChunks() {
        // Returns the live concurrent set, and callers add and remove chunks on it directly.
        return heldChunks;
    }

    public Set<ChunkPos> waitingChunks() {
        return waitingChunks;
    }

    @Nullable public Set<ChunkPos> commitmentPin() {
        return commitmentPin;
    }

    public long commitmentPinDeadline() {
        return commitmentPinDeadline;
    }

    public void setCommitmentPin(Set<ChunkPos> chunks, long deadlineGameTime) {
        // Stores the given set reference as passed. The pin and its deadline change together.
        commitmentPin = chunks;
        commitmentPinDeadline = deadlineGameTime;
    }

    public void clearCommitmentPin() {
        commitmentPin = null;
        // A null pin is paired with deadline 0.
        commitmentPinDeadline = 0L;
    }

    public AtomicLong routeGeneration() {
        return routeGeneration;
    }

    @Nullable public ReplayRecord lastReplay() {
        return lastReplay;
    }

    public void setLastReplay(ReplayRecord record) {
        lastReplay = record;
    }

    @Nullable public CompileRecord lastCompile() {
        return lastCompile;
    }

    public void setLastCompile(CompileRecord record) {
        lastCompile = record;
    }

    /** True only the first time since the last re-arm. */
    public boolean armReplayAnomaly() {
        if (replayAnomalyLogged) {
            return false;
        }
        replayAnomalyLogged = true;
        return true;
    }

    /** True only the first time since the last re-arm. */
    public boolean armCompileAnomaly() {
        if (compileAnomalyLogged) {
            return false;
        }
        compileAnomalyLogged = true;
        return true;
    }

    public void rearmAnomalyGates() {
        replayAnomalyLogged = false;
        compileAnomalyLogged = false;
    }

    public void recordFailedPlan(PlanSignature sig, PrecisionRoute failedRoute) {
        lastFailedPlanSignature = sig;
        lastFailedPlanRoute = failedRoute;
    }

    public void clearFailedPlan() {
        lastFailedPlanSignature = null;
        lastFailedPlanRoute = null;
    }

    @Nullable public PlanSignature lastFailedPlanSignature() {
        return lastFailedPlanSignature;
    }

    @Nullable public PrecisionRoute lastFailedPlanRoute() {
        return lastFailedPlanRoute;
    }

    public boolean matchesLastFailedPlan(@Nullable PlanSignature sig) {
        // A match needs both an equal signature and a stored route. A null signature never
        // matches.
        return sig != null && sig.equals(lastFailedPlanSignature) && lastFailedPlanRoute != null;
    }

    /**
     * Village skips, stall counters, chunk sets, the commitment pin, route generation, anomaly
     * gates and the replay and compile records are left unchanged here.
     */
    public void onRetire() {
        clearReplanFailures();
        clearForcedCrossing();
        clearAtGrade();
        clearLastTrackBlocker();
        clearCityPassthrough();
        clearConverging();
        clearFailedPlan();
    }
}
