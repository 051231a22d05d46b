/*
 * Records the track segments that expansion heads place while a JVM flag is set. Each new segment
 * is checked against the same head's previous segment, against earlier segments in nearby chunk
 * columns, and against slope and curve limits. The first occurrence of each anomaly kind per head
 * and position is written to disk as an evidence bundle. Server start resets all static state and
 * may arm a timed autoload session. The heads-initialized hook starts that session, and the
 * per-tick hook audits stalled heads and halts the server when the session ends or, with
 * auto-stop, after an anomaly. Shared maps are touched only from the synchronized public entry
 * points and the private helpers they call.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.track.SlopeValidator;
import com.prilevik.railwaysuntold.worldgen.head.HeadContext;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Opt-in evidence capture for long autoload runs.
 *
 * <p>The run is off by default. Enable it with
 * {@code -Drailwaysuntold.soakDiagnostics=true} at launch; a positive
 * {@code -Drailwaysuntold.soakMinutes=N} additionally arms a managed autoload
 * session that starts once the initial heads are ready. When enabled, this class
 * records recent per-head placement segments and writes a compact
 * evidence bundle for impossible track conditions.
 */
public final class SoakDiagnostics {
    /**
     * Property names are read through Boolean.getBoolean and Long.getLong at each use, so their
     * values are looked up live rather than cached.
     */
    public static final String ENABLE_PROPERTY = "railwaysuntold.soakDiagnostics";
    public static final String OUTPUT_PROPERTY = "railwaysuntold.soakDiagnosticsDir";
    public static final String MINUTES_PROPERTY = "railwaysuntold.soakMinutes";
    public static final String AUTO_STOP_PROPERTY = "railwaysuntold.soakAutoStop";

    /**
     * Cap on each head's recent-segment deque; an anomaly bundle lists at most these plus the
     * segment being checked.
     */
    private static final int HISTORY_LIMIT = 16;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by head UUID; entries are only removed when the server starts, so heads that finish
     * keep their last segments.
     */
    private static final Map<UUID, Deque<Segment>> HISTORY = new HashMap<>();
    /**
     * Chunk-column key to every segment whose XZ bounding box touches that column; a segment
     * spanning several columns sits in several lists, and the index grows for the whole run.
     */
    private static final Map<Long, List<Segment>> SPATIAL_SEGMENTS = new HashMap<>();
    /**
     * Key is head, reason and position; the value is the wall-clock millis of the last hold log,
     * used to throttle to one line per minute per key.
     */
    private static final Map<String, Long> LAST_HEAD_HOLD_LOG = new HashMap<>();
    /**
     * Last position seen for each active head and the census tick when it was first seen there;
     * pruned at each census to heads still active.
     */
    private static final Map<UUID, HeadObservation> HEAD_OBSERVATIONS = new HashMap<>();
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final long HEAD_CENSUS_INTERVAL_TICKS = 200L;
    /**
     * 180000 ms is three minutes of the head's own eligible runtime without progress.
     */
    private static final long HEAD_NO_PROGRESS_ACTIVE_MS = 180_000L;
    /**
     * Interpolated heights at a plan-view crossing that differ by at most 2.25 blocks count as a
     * near overlap.
     */
    private static final double CLOSE_TRACK_VERTICAL_SEPARATION = 2.25;
    /**
     * Joins of at least 32 degrees need a curved segment on one side; joins of 135 degrees or more
     * are reported as fold-backs whatever the types.
     */
    private static final double HARD_JOIN_ANGLE_DEGREES = 32.0;
    private static final double REVERSAL_JOIN_ANGLE_DEGREES = 135.0;
    /**
     * A same-axis merge whose lateral offset is below this distance, with a
     * height change, is treated as approaching from above or below rather than
     * from a lane alongside.
     */
    static final int MERGE_SIDE_APPROACH_MIN_LATERAL = 2;
    /**
     * Dedup keys of head, kind and head position; once added, that combination is never written
     * again in this server run.
     */
    private static final Set<String> EMITTED = new HashSet<>();
    /**
     * Not reset when the server starts, so bundle numbers keep rising across server starts in the
     * same JVM.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * True from the heads-initialized hook until the session is seen to end or an anomaly stop
     * fires.
     */
    private static boolean managedSession;
    /**
     * Prevents a second halt request once one has been made.
     */
    private static boolean stopRequested;
    /**
     * Set only after a bundle has been written successfully.
     */
    private static boolean anomalyDetected;
    /**
     * Nonzero only between server start and the heads-initialized hook.
     */
    private static long armedMinutes;
    private static long lastHeadCensusTick;
    /**
     * Radius in blocks around the authorized crossing point; compared squared, so 256.
     */
    private static final double AT_GRADE_POINT_TOLERANCE = 16.0;

    private SoakDiagnostics() {}

    public static boolean isEnabled() {
        return Boolean.getBoolean(ENABLE_PROPERTY);
    }

    /**
     * Placement diagnostics log when either the JVM soak flag or the normal
     * Verbose Logging setting is enabled.
     */
    public static boolean isDiagnosticLoggingEnabled() {
        return shouldLogDiagnostics(isEnabled(), RailwaysUntoldConfig.isVerboseLoggingEnabled());
    }

    static boolean shouldLogDiagnostics(boolean soakEnabled, boolean verboseEnabled) {
        return soakEnabled || verboseEnabled;
    }

    /**
     * Resets every field except SEQUENCE whether or not diagnostics are enabled, so state from an
     * earlier server in the same JVM does not carry over.
     */
    public static synchronized void onServerStarting(MinecraftServer server) {
        managedSession = false;
        stopRequested = false;
        anomalyDetected = false;
        armedMinutes = 0L;
        HISTORY.clear();
        SPATIAL_SEGMENTS.clear();
        LAST_HEAD_HOLD_LOG.clear();
        HEAD_OBSERVATIONS.clear();
        EMITTED.clear();
        lastHeadCensusTick = 0L;
        SoakTimings.reset();

        if (!isEnabled()) return;

        // Long.getLong falls back to 0 when the property is missing or not a number, which leaves
        // capture on but no session armed.
        long minutes = Long.getLong(MINUTES_PROPERTY, 0L);
        if (minutes <= 0L) {
            LOGGER.info("[SOAK-DIAGNOSTICS] Enabled for capture only; set -D{}=<minutes> to auto-run autoload", MINUTES_PROPERTY);
            return;
        }

        armedMinutes = minutes;
        LOGGER.info("[SOAK-DIAGNOSTICS] Armed {} minute autoload session; waiting for initial heads", minutes);
    }

    public static synchronized void onHeadsInitialized(MinecraftServer server) {
        // Runs once per arming: armedMinutes is zeroed and managedSession set before returning.
        if (!isEnabled() || armedMinutes <= 0L || managedSession) return;

        long minutes = armedMinutes;
        armedMinutes = 0L;
        long ticks;
        try {
            // 1200 ticks per minute (20 ticks per second times 60); 30 minutes becomes 36000
            // ticks, and an overflowing product is clamped to Long.MAX_VALUE.
            ticks = Math.multiplyExact(minutes, 1200L);
        } catch (ArithmeticException overflow) {
            ticks = Long.MAX_VALUE;
        }
        AutoLoadController.enable(server, ticks);
        managedSession = true;
        LOGGER.info("[SOAK-DIAGNOSTICS] Initial heads ready; managed {} minute autoload session started (autoStop={})",
            minutes, Boolean.getBoolean(AUTO_STOP_PROPERTY));
    }

    /**
     * Order matters: an anomaly stop is checked first, then stalled heads are audited, then the
     * end of the autoload session is handled.
     */
    public static synchronized void tickManagedSession(MinecraftServer server) {
        // Without the auto-stop property, anomalies are only recorded and the session keeps
        // running.
        if (shouldStopForAnomaly(managedSession, anomalyDetected, Boolean.getBoolean(AUTO_STOP_PROPERTY))) {
            managedSession = false;
            stopRequested = true;
            AutoLoadController.disable(server, "soak anomaly captured");
            LOGGER.error("[SOAK-DIAGNOSTICS] Anomaly captured; requesting clean server stop");
            server.halt(false);
            // Returning here keeps the audit and session-end handling from running after a halt
            // request.
            return;
        }

        if (managedSession && AutoLoadController.isActive()) {
            auditActiveHeads(server);
        }

        // The session counts as finished when autoload is no longer active while managedSession is
        // still set.
        if (!managedSession || stopRequested || AutoLoadController.isActive()) return;
        managedSession = false;
        // Without auto-stop the session is simply marked ended and the server keeps running.
        if (Boolean.getBoolean(AUTO_STOP_PROPERTY)) {
            stopRequested = true;
            LOGGER.info("[SOAK-DIAGNOSTICS] Managed autoload finished; requesting clean server stop");
            server.halt(false);
        }
    }

    static boolean shouldStopForAnomaly(boolean managed, boolean anomaly, boolean autoStop) {
        return managed && anomaly && autoStop;
    }

    private static void auditActiveHeads(MinecraftServer server) {
        long now = server.getTickCount();
        // lastHeadCensusTick starts at 0, so the first census runs once the server tick count
        // reaches 200.
        if (now - lastHeadCensusTick < HEAD_CENSUS_INTERVAL_TICKS) return;
        lastHeadCensusTick = now;

        // Collects every incomplete active head across all levels so observations for vanished
        // heads can be pruned afterwards.
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(level);
            if (orchestrator == null) continue;

            for (TrackExpansionHead head : orchestrator.getHeadManager().getActiveHeads()) {
                if (head == null || head.isComplete()) continue;

                UUID id = head.getHeadId();
                seen.add(id);
                HeadObservation observation = HEAD_OBSERVATIONS.get(id);
                // A new or moved head gets a fresh observation and is not judged this round, so
                // lastProgressTick is the census tick when it was first seen at its current
                // position.
                if (observation == null || !observation.position.equals(head.getPosition())) {
                    HEAD_OBSERVATIONS.put(id, new HeadObservation(head.getPosition().immutable(), now));
                    continue;
                }

                boolean mayRun = AutoLoadController.mayHeadRun(id);
                boolean waitingForChunks = !head.context().waitingChunks().isEmpty();
                boolean rebuilding = head.getTerrainPlanState().isRouteRebuilding();
                /* The soak watchdog judges the head's own active runtime, not
                 * wall-clock service delay: time in which the head did not run
                 * is not counted. */
                long activeIdleMs = head.context().activeStallMs();
                // A report needs three minutes of eligible stall, permission to run, no pending
                // chunks and no route rebuild.
                if (shouldReportHeadNoProgress(activeIdleMs, mayRun, waitingForChunks, rebuilding)) {
                    // Wall time is measured from the observation tick; 4800 ticks print as 240s.
                    long wallIdleTicks = now - observation.lastProgressTick;
                    String state = "paused=" + head.isPaused()
                        + " rebuilding=" + rebuilding
                        + " waitingChunks=" + head.context().waitingChunks().size()
                        + " mayRun=" + mayRun;
                    // Because emit dedups by head, kind and position, later censuses at the same
                    // spot write nothing new.
                    emit(head, "HEAD_NO_PROGRESS",
                        "no progress for " + (activeIdleMs / 1000L) + "s of eligible runtime ("
                            + (wallIdleTicks / 20L) + "s wall time); " + state,
                        HISTORY.getOrDefault(id, new ArrayDeque<>()), null);
                }
            }
        }

        // Drops observations for heads that are complete, gone or whose level has no orchestrator.
        HEAD_OBSERVATIONS.keySet().retainAll(seen);
    }

    static boolean shouldReportHeadNoProgress(long activeIdleMs, boolean mayRun,
                                              boolean waitingForChunks, boolean rebuilding) {
        return activeIdleMs >= HEAD_NO_PROGRESS_ACTIVE_MS
            && mayRun
            && !waitingForChunks
            && !rebuilding;
    }

    public static synchronized void segmentPlaced(TrackExpansionHead head, PlacementDecision decision,
                                                  BlockPos actualStart, Direction entryDirection) {
        // Called after the head has moved, so the head's current position is taken as the segment
        // end.
        if (!isEnabled() || head == null || decision == null || actualStart == null) return;
        BlockPos actualEnd = head.getPosition();
        // Zero-length segments and null, INVALID or DEFER types are neither checked nor recorded.
        if (actualEnd == null || actualEnd.equals(actualStart) || !isTrackSegment(decision.getType())) return;

        Segment segment = new Segment(head.getHeadId(), decision.getType(),
            actualStart.immutable(), actualEnd.immutable(), entryDirection, head.getDirection());
        Deque<Segment> history = HISTORY.computeIfAbsent(head.getHeadId(), ignored -> new ArrayDeque<>());
        Segment previous = history.peekLast();
        if (previous != null && !previous.end.equals(segment.start)) {
            emit(head, "DISCONNECTED_SEGMENTS",
                "previous endpoint " + pos(previous.end) + " does not equal next start " + pos(segment.start),
                history, segment);
        }
        // Join checks only apply when the previous segment ends exactly where this one starts.
        if (previous != null && previous.end.equals(segment.start)) {
            Direction outgoing = previous.exitDirection;
            Direction incoming = segment.entryDirection;
            if (outgoing != null && incoming != null && outgoing != incoming) {
                emit(head, "BROKEN_DIRECTION_JOIN",
                    "previous segment exits " + outgoing + " but next segment enters " + incoming
                        + " at " + pos(segment.start), history, segment);
            }
            // Plan-view angle between the previous leg and this one: a 10-block run east followed
            // by a 10-block run north gives vectors (10,0) and (0,-10), 90 degrees, reported as
            // uncurved if neither type is curved.
            double joinAngle = joinAngleDegrees(previous, segment);
            if (joinAngle >= REVERSAL_JOIN_ANGLE_DEGREES) {
                /* Near-reversal is more fundamental than formatting: a human will
                 * see redundant or back-tracking trackwork immediately. */
                emit(head, "TRACK_FOLDS_BACK",
                    String.format(Locale.ROOT, "centerline reverses %.1f degrees at %s (%s -> %s)",
                        joinAngle, pos(segment.start), previous.type, segment.type), history, segment);
            } else if (joinAngle >= HARD_JOIN_ANGLE_DEGREES
                && !providesCurvedTransition(previous.type)
                && !providesCurvedTransition(segment.type)) {
                /* Exit direction alone is not proof that a curve exists. A cardinal
                 * construction exit can naturally produce an obtuse no-curve join;
                 * measure the actual plan join and require a real curve instead. */
                emit(head, "UNCURVED_DIRECTION_CHANGE",
                    String.format(Locale.ROOT, "centerline changes %.1f degrees at %s without a curve (%s -> %s)",
                        joinAngle, pos(segment.start), previous.type, segment.type), history, segment);
            }
        }

        // Any near overlap is illegal unless the head holds an at-grade authorization and the
        // crossing is within 16 blocks of its point or both tracks are within half a block of the
        // same height there.
        Segment overlap = findNearOverlap(segment);
        HeadContext.AtGradeAuthorization atGradeAuth = head.context().atGradeAuthorization();
        boolean legalAtGrade = overlap != null && atGradeAuth != null
            && (overlapIntersectsNearAuthorizedPoint(overlap.start, overlap.end,
                    segment.start, segment.end, atGradeAuth.crossingPoint())
                || sameLevelAtInteriorIntersection(overlap.start, overlap.end,
                    segment.start, segment.end));
        if (overlap != null && !legalAtGrade) {
            emit(head, "TRACK_NEAR_OVERLAP",
                "segment " + pos(segment.start) + " -> " + pos(segment.end)
                    + " crosses earlier head " + overlap.headId + " segment "
                    + pos(overlap.start) + " -> " + pos(overlap.end)
                    + " with <=2 vertical separation",
                history, segment);
        }

        int dx = segment.end.getX() - segment.start.getX();
        int dy = segment.end.getY() - segment.start.getY();
        int dz = segment.end.getZ() - segment.start.getZ();
        // Horizontal run is the Manhattan distance, so a diagonal with dx=4 and dz=4 counts as 8
        // before SlopeValidator adjusts it.
        int horizontal = Math.abs(dx) + Math.abs(dz);
        if (!SlopeValidator.isValidSlope(horizontal, dy)) {
            int effectiveRun = SlopeValidator.getEffectiveDistance(horizontal);
            double effectiveRatio = SlopeValidator.getEffectiveSlopeRatio(horizontal, dy);
            emit(head, "ILLEGAL_SLOPE",
                "rise=" + Math.abs(dy)
                    + " horizontalRun=" + horizontal
                    + " effectiveRun=" + effectiveRun
                    + " effectiveRatio=" + (Double.isInfinite(effectiveRatio) ? "infinite" : effectiveRatio)
                    + " configuredMax=" + RailwaysUntoldConfig.getMaxSlopeRatio(),
                history, segment);
        }
        if (entryDirection != null && horizontal > 0) {
            // Dot product of horizontal travel with the entry step: entry EAST (stepX 1) and dx=-3
            // gives -3, reported as reversing.
            double forward = dx * entryDirection.getStepX() + dz * entryDirection.getStepZ();
            if (forward < -1.0e-6) {
                emit(head, "TRACK_REVERSES", "segment travels behind its entry direction " + entryDirection, history, segment);
            }
        }

        // A radius of 0 means the decision carries no radius to check.
        int radius = diagnosticRadius(decision);
        if (radius > 0 && (radius < RailwaysUntoldConfig.getMinCurveRadius()
            || radius > RailwaysUntoldConfig.getMaxCurveRadius())) {
            emit(head, "ILLEGAL_CURVE_RADIUS",
                "radius=" + radius + " configuredRange=" + RailwaysUntoldConfig.getMinCurveRadius()
                    + ".." + RailwaysUntoldConfig.getMaxCurveRadius(), history, segment);
        }
        // Only 45 and 90 degree curve angles pass; any other value is reported.
        if (decision.getCurveParams() != null && decision.getCurveParams().angle != 45 && decision.getCurveParams().angle != 90) {
            emit(head, "ILLEGAL_CURVE_ANGLE", "angle=" + decision.getCurveParams().angle + " allowed=45,90", history, segment);
        }

        // Appended and indexed only after all checks, so the overlap search never meets the
        // segment itself; the deque then keeps the newest 16.
        history.addLast(segment);
        while (history.size() > HISTORY_LIMIT) history.removeFirst();
        indexSegment(segment);
    }

    public static synchronized void stationTraversed(TrackExpansionHead head, BlockPos entry,
                                                     BlockPos exit, Direction travelDirection) {
        // A station span is recorded like a segment whose entry and exit both equal the travel
        // direction; only its connection to the previous segment is checked, not slope, angle or
        // overlap.
        if (!isEnabled() || head == null || entry == null || exit == null || entry.equals(exit)) return;

        Deque<Segment> history = HISTORY.computeIfAbsent(head.getHeadId(), ignored -> new ArrayDeque<>());
        Segment previous = history.peekLast();
        Segment station = new Segment(head.getHeadId(), PlacementDecision.Type.STATION,
            entry.immutable(), exit.immutable(), travelDirection, travelDirection);
        if (previous != null && !previous.end.equals(station.start)) {
            emit(head, "DISCONNECTED_STATION_ENTRY",
                "previous endpoint " + pos(previous.end) + " does not equal station entry " + pos(station.start),
                history, station);
        }
        history.addLast(station);
        while (history.size() > HISTORY_LIMIT) history.removeFirst();
        // Indexing the station lets later segments from any head be tested for overlap against it.
        indexSegment(station);
    }

    public static synchronized void headHeld(TrackExpansionHead head, String reason) {
        if (!isEnabled() || head == null) return;
        // Every hold is counted in SoakTimings; only the log line is throttled.
        SoakTimings.headHeld(reason);
        String key = head.getHeadId() + ":" + reason + ":" + pos(head.getPosition());
        long now = System.currentTimeMillis();
        Long last = LAST_HEAD_HOLD_LOG.get(key);
        // Wall-clock throttle of 60 seconds per head, reason and position; a moved head or a new
        // reason logs immediately.
        if (last != null && now - last < 60_000L) return;
        LAST_HEAD_HOLD_LOG.put(key, now);
        LOGGER.info("[SOAK-HEAD-HOLD] head={} pos={} dir={} reason={} autoload={} mayRun={} waitingChunks={}",
            head.getHeadNumber(), head.getPosition(), head.getDirection(), reason,
            AutoLoadController.isActive(), AutoLoadController.mayHeadRun(head.getHeadId()),
            head.context().waitingChunks().size());
    }


    /**
     * Works on X and Z only, so height changes do not affect the angle; continuing straight gives
     * 0 and an exact U-turn 180. A zero-length leg returns 0, and the cosine is clamped so
     * rounding cannot make acos return NaN.
     */
    static double joinAngleDegrees(BlockPos aStart, BlockPos join, BlockPos bEnd) {
        double ax = join.getX() - aStart.getX();
        double az = join.getZ() - aStart.getZ();
        double bx = bEnd.getX() - join.getX();
        double bz = bEnd.getZ() - join.getZ();
        double al = Math.hypot(ax, az);
        double bl = Math.hypot(bx, bz);
        if (al < 1.0e-6 || bl < 1.0e-6) return 0.0;
        double dot = Math.max(-1.0, Math.min(1.0, (ax * bx + az * bz) / (al * bl)));
        return Math.toDegrees(Math.acos(dot));
    }

    private static double joinAngleDegrees(Segment a, Segment b) {
        return joinAngleDegrees(a.start, a.end, b.end);
    }

    private static Segment findNearOverlap(Segment current) {
        /* Compare only segments indexed in the same chunk columns instead of
         * scanning the complete run. The index is cleared when the server starts
         * and stores immutable positions only. */
        Set<Segment> candidates = Collections.newSetFromMap(new IdentityHashMap<>());
        forEachSpatialKey(current, key -> candidates.addAll(SPATIAL_SEGMENTS.getOrDefault(key, List.of())));
        for (Segment old : candidates) {
            // Skips the same head's segment that ends where this one starts, since it shares an
            // endpoint by design.
            if (old.headId.equals(current.headId) && old.end.equals(current.start)) continue;

            double[] hit = interiorIntersection(old.start, old.end, current.start, current.end);
            if (hit == null) continue;
            // Heights are interpolated at each segment's own parameter: old rising from y=64 to 72
            // hit at t=0.5 is 68, against a flat new segment at 70 the gap is 2, within 2.25, so
            // the old segment is returned.
            double oldY = old.start.getY() + hit[0] * (old.end.getY() - old.start.getY());
            double newY = current.start.getY() + hit[1] * (current.end.getY() - current.start.getY());
            if (Math.abs(oldY - newY) <= CLOSE_TRACK_VERTICAL_SEPARATION) return old;
        }
        return null;
    }

    /**
     * Plan-view intersection of ab and cd returning parameters t along ab and u along cd, both
     * strictly inside 0.03..0.97 so shared or nearly shared endpoints do not count. For a=(0,0),
     * b=(10,0), c=(5,-5), d=(5,5): denominator 100, t=0.5, u=0.5.
     */
    static double[] interiorIntersection(BlockPos a, BlockPos b, BlockPos c, BlockPos d) {
        double rx = b.getX() - a.getX(), rz = b.getZ() - a.getZ();
        double sx = d.getX() - c.getX(), sz = d.getZ() - c.getZ();
        double denominator = rx * sz - rz * sx;
        double qx = c.getX() - a.getX(), qz = c.getZ() - a.getZ();

        // Parallel case: non-collinear lines or a zero-length segment give null; otherwise c and d
        // are projected onto ab, the overlap is clipped to 0.03..0.97, and its midpoint is mapped
        // back onto cd. For ab from (0,0) to (10,0) and cd from (5,0) to (15,0): t0=0.5, t1=1.5,
        // t=0.735, u=0.235.
        if (Math.abs(denominator) < 1.0e-9) {
            if (Math.abs(qx * rz - qz * rx) > 1.0e-9) return null;
            double rr = rx * rx + rz * rz;
            double ss = sx * sx + sz * sz;
            if (rr < 1.0e-9 || ss < 1.0e-9) return null;

            double t0 = (qx * rx + qz * rz) / rr;
            double t1 = t0 + ((sx * rx + sz * rz) / rr);
            double lo = Math.max(0.03, Math.min(t0, t1));
            double hi = Math.min(0.97, Math.max(t0, t1));
            if (lo >= hi) return null;
            double t = (lo + hi) * 0.5;
            double px = a.getX() + t * rx - c.getX();
            double pz = a.getZ() + t * rz - c.getZ();
            double u = (px * sx + pz * sz) / ss;
            return u > 0.03 && u < 0.97 ? new double[]{t, u} : null;
        }

        double t = (qx * sz - qz * sx) / denominator;
        double u = (qx * rz - qz * rx) / denominator;
        double edge = 0.03;
        return t > edge && t < 1.0 - edge && u > edge && u < 1.0 - edge
            ? new double[]{t, u} : null;
    }

    /** True when the new segment crosses the authorized point on the existing
     * overlapping structure. Do not use the segment's opposite endpoint here:
     * a long crossing ramp can pass through the authorized station while ending
     * many blocks away, and that is still illegal vertical station overlap. */
    static boolean overlapIntersectsNearAuthorizedPoint(BlockPos overlapStart, BlockPos overlapEnd,
                                                        BlockPos currentStart, BlockPos currentEnd,
                                                        BlockPos authorized) {
        // The crossing point is taken on the overlapping segment via hit[0]; a crossing at x=100,
        // z=100 against an authorized point at 110, 108 is 164 squared blocks away, within 256, so
        // it is allowed.
        if (authorized == null) return false;
        double[] hit = interiorIntersection(overlapStart, overlapEnd, currentStart, currentEnd);
        if (hit == null) return false;
        double x = overlapStart.getX() + hit[0] * (overlapEnd.getX() - overlapStart.getX());
        double z = overlapStart.getZ() + hit[0] * (overlapEnd.getZ() - overlapStart.getZ());
        double dx = x - authorized.getX();
        double dz = z - authorized.getZ();
        return dx * dx + dz * dz <= AT_GRADE_POINT_TOLERANCE * AT_GRADE_POINT_TOLERANCE;
    }

    static boolean sameLevelAtInteriorIntersection(BlockPos a, BlockPos b,
                                                   BlockPos c, BlockPos d) {
        double[] hit = interiorIntersection(a, b, c, d);
        if (hit == null) {
            return false;
        }
        // Half a block of height difference at the crossing is the cutoff for a level at-grade
        // crossing.
        double ay = a.getY() + hit[0] * (b.getY() - a.getY());
        double cy = c.getY() + hit[1] * (d.getY() - c.getY());
        return Math.abs(ay - cy) < 0.5;
    }

    private static void indexSegment(Segment segment) {
        // Adds the segment to the list of every chunk column its bounding box touches.
        forEachSpatialKey(segment, key -> SPATIAL_SEGMENTS.computeIfAbsent(key, ignored -> new ArrayList<>()).add(segment));
    }

    private static void forEachSpatialKey(Segment segment, LongConsumer consumer) {
        // Shifting right by 4 floors to chunk coordinates, negative values included (-1 becomes
        // -1); x from 10 to 40 covers columns 0 to 2.
        int minX = Math.min(segment.start.getX(), segment.end.getX()) >> 4;
        int maxX = Math.max(segment.start.getX(), segment.end.getX()) >> 4;
        int minZ = Math.min(segment.start.getZ(), segment.end.getZ()) >> 4;
        int maxZ = Math.max(segment.start.getZ(), segment.end.getZ()) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // X goes into the high 32 bits and Z, masked to 32 bits, into the low ones, so
                // each column pair gets its own key.
                consumer.accept(((long) x << 32) ^ (z & 0xFFFF_FFFFL));
            }
        }
    }

    public static synchronized void terminalFailure(TrackExpansionHead head, String kind, String detail) {
        if (isEnabled() && head != null) {
            // The kind is sanitized and prefixed; the bundle carries the head's recorded history
            // and no current segment.
            emit(head, "TERMINAL_HEAD_" + safe(kind), detail, HISTORY.getOrDefault(head.getHeadId(), new ArrayDeque<>()), null);
        }
    }

    public static synchronized void mergePlaced(TrackExpansionHead head, BlockPos tip, BlockPos target,
                                                String mergeKind, Direction.Axis foreignAxis,
                                                BoundarySegmentData.ConnectedSegment foreignSegment) {
        if (!isEnabled() || head == null || tip == null || target == null) return;

        Direction direction = head.getDirection();
        // Forward is the tip-to-target offset along the head's direction and lateral the absolute
        // offset across it; both are 0 when the direction is unknown.
        int forward = direction == null ? 0
            : (target.getX() - tip.getX()) * direction.getStepX()
            + (target.getZ() - tip.getZ()) * direction.getStepZ();
        int lateral = direction == null ? 0 : direction.getAxis() == Direction.Axis.X
            ? Math.abs(target.getZ() - tip.getZ())
            : Math.abs(target.getX() - tip.getX());
        int dy = target.getY() - tip.getY();
        String foreignGeometry = foreignSegment == null ? "unknown"
            : "segmentId=" + foreignSegment.segmentId
                + " headId=" + foreignSegment.headId
                + " type=" + foreignSegment.type
                + " start=" + pos(foreignSegment.start)
                + " end=" + pos(foreignSegment.end);
        // Every merge is logged whether or not it is reported as an anomaly.
        LOGGER.info("[SOAK-MERGE] kind={} head={} tip={} dir={} target={} foreignAxis={} forward={} lateral={} dy={} foreign={}",
            mergeKind, head.getHeadNumber(), tip, direction, target, foreignAxis, forward, lateral, dy,
            foreignGeometry);

        // This connector only goes into the bundle; it is not added to history or the spatial
        // index.
        Segment connector = new Segment(head.getHeadId(), PlacementDecision.Type.BEZIER,
            tip.immutable(), target.immutable(), direction, direction);
        // Facing NORTH from (0,64,0) to (1,66,-8) on a Z-axis foreign track gives forward 8,
        // lateral 1, dy 2: same axis, height change, lateral under 2, so it is reported.
        if (mergeApproachesFromAboveOrBelow(tip, target, direction, foreignAxis)) {
            emit(head, "MERGE_FROM_ABOVE_OR_BELOW",
                "merge kind=" + mergeKind + " approaches same-axis foreign track vertically"
                    + " with lateral=" + lateral + " dy=" + dy
                    + " from tip " + pos(tip)
                    + " to " + pos(target) + " facing " + direction
                    + "; foreign " + foreignGeometry,
                HISTORY.getOrDefault(head.getHeadId(), new ArrayDeque<>()), connector);
        }
        // A target level with or behind the tip along the facing direction counts as reversing.
        if (direction != null && forward <= 0) {
            emit(head, "MERGE_REVERSES",
                "merge kind=" + mergeKind + " targets " + pos(target) + " at forward="
                    + forward + " lateral=" + lateral + " from tip " + pos(tip) + " facing " + direction,
                HISTORY.getOrDefault(head.getHeadId(), new ArrayDeque<>()), connector);
        }
    }


    /**
     * Recognises the geometric signature of an illegal merge: the head
     * approaches a same-axis foreign track with a height change and a lateral
     * offset below {@link #MERGE_SIDE_APPROACH_MIN_LATERAL}, i.e. from above or
     * below rather than from a lane alongside it. */
    static boolean mergeApproachesFromAboveOrBelow(BlockPos tip, BlockPos target, Direction direction,
                                                   Direction.Axis foreignAxis) {
        // Any missing input, a foreign axis different from the head's, or no height change rules
        // the pattern out.
        if (tip == null || target == null || direction == null || foreignAxis == null
            || direction.getAxis() != foreignAxis || tip.getY() == target.getY()) return false;
        int lateral = direction.getAxis() == Direction.Axis.X
            ? Math.abs(target.getZ() - tip.getZ())
            : Math.abs(target.getX() - tip.getX());
        return lateral < MERGE_SIDE_APPROACH_MIN_LATERAL;
    }

    static int diagnosticRadius(PlacementDecision decision) {
        if (decision == null) return 0;
        // Explicit curve parameters win; S-curve and diagonal types fall back to their 45-degree
        // radius, and everything else yields 0, meaning unchecked.
        if (decision.getCurveParams() != null) return decision.getCurveParams().radius;
        return switch (decision.getType()) {
            case SCURVE_45, DIAGONAL_ENTRY, DIAGONAL_EXIT -> decision.getScurve45Radius();
            default -> 0;
        };
    }

    private static boolean isTrackSegment(PlacementDecision.Type type) {
        return type != null && type != PlacementDecision.Type.INVALID && type != PlacementDecision.Type.DEFER;
    }

    static boolean providesCurvedTransition(PlacementDecision.Type type) {
        // Segment types that may legally turn; a hard join is excused when either side is one of
        // these.
        return type == PlacementDecision.Type.CURVE
            || type == PlacementDecision.Type.SCURVE_45
            || type == PlacementDecision.Type.DIAGONAL_ENTRY
            || type == PlacementDecision.Type.DIAGONAL_EXIT
            || type == PlacementDecision.Type.BEZIER
            || type == PlacementDecision.Type.ELEVATED_TUNNEL;
    }

    private static void emit(TrackExpansionHead head, String kind, String detail,
                             Collection<Segment> history, Segment current) {
        // The dedup key uses the head's current position, not the segment's, and is claimed before
        // writing, so a failed write is not retried for that key.
        String dedup = head.getHeadId() + ":" + kind + ":" + pos(head.getPosition());
        if (!EMITTED.add(dedup)) return;

        Path root = Path.of(System.getProperty(OUTPUT_PROPERTY, "soak-anomalies"));
        // Name is the zero-padded sequence, head number and lowercase sanitized kind, for example
        // 000012_head-3_illegal_slope.
        String name = String.format(Locale.ROOT, "%06d_head-%d_%s", SEQUENCE.incrementAndGet(), head.getHeadNumber(), safe(kind).toLowerCase(Locale.ROOT));
        try {
            Path bundle = root.resolve(name);
            if (Files.exists(bundle)) bundle = root.resolve(name + "_" + System.currentTimeMillis()); // an earlier run's
            // write uses CREATE_NEW, so the bundle must be a fresh directory for its files to be
            // created.
            Files.createDirectories(bundle);
            // JSON is built by hand: text fields go through json(), while config numbers are
            // written unquoted.
            String json = "{\n"
                + "  \"kind\": \"" + json(kind) + "\",\n"
                + "  \"headNumber\": " + head.getHeadNumber() + ",\n"
                + "  \"headId\": \"" + head.getHeadId() + "\",\n"
                + "  \"position\": \"" + pos(head.getPosition()) + "\",\n"
                + "  \"direction\": \"" + head.getDirection() + "\",\n"
                + "  \"detail\": \"" + json(detail) + "\",\n"
                + "  \"maxSlopeRatio\": " + RailwaysUntoldConfig.getMaxSlopeRatio() + ",\n"
                + "  \"curveRadiusRange\": \"" + RailwaysUntoldConfig.getMinCurveRadius() + ".."
                + RailwaysUntoldConfig.getMaxCurveRadius() + "\"\n"
                + "} \n";
            write(bundle.resolve("anomaly.json"), json);

            StringBuilder segments = new StringBuilder();
            // History comes first, then the segment under test, one JSON object per line.
            for (Segment segment : history) segments.append(segment.serialize()).append('\n');
            if (current != null) segments.append(current.serialize()).append('\n');
            write(bundle.resolve("segments.jsonl"), segments.toString());

            // Replay and compile files are written only when the head's context holds them.
            if (head.context().lastReplay() != null) {
                write(bundle.resolve("route.replay"), head.context().lastReplay().serialize());
            }
            if (head.context().lastCompile() != null) {
                write(bundle.resolve("route.compile"), head.context().lastCompile().serialize());
            }
            LOGGER.error("[SOAK-ANOMALY] kind={} head={} pos={} bundle={} detail={}",
                kind, head.getHeadNumber(), head.getPosition(), bundle, detail);
            anomalyDetected = true;
        } catch (RuntimeException | IOException e) {
            LOGGER.error("[SOAK-DIAGNOSTICS] Failed to record {} for head {}: {}",
                kind, head.getHeadNumber(), e.getMessage(), e);
        }
    }

    private static void write(Path path, String body) throws IOException {
        // CREATE_NEW makes the write fail if the file already exists instead of overwriting it.
        Files.writeString(path, body, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    private static String safe(String value) {
        // Each character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "slope/fail" becomes "slope_fail"; null becomes UNKNOWN.
        return value == null ? "UNKNOWN" : value.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String json(String value) {
        if (value == null) return "";
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String pos(BlockPos p) {
        // Comma-separated x,y,z with no spaces; null prints as none.
        return p == null ? "none" : p.getX() + "," + p.getY() + "," + p.getZ();
    }

    /**
     * Entry and exit directions may be null; serialize then writes the text null inside quotes.
     */
    private record Segment(UUID headId, PlacementDecision.Type type, BlockPos start, BlockPos end,
                           Direction entryDirection, Direction exitDirection) {
        String serialize() {
            return "{\"headId\":\"" + headId + "\",\"type\":\"" + type + "\",\"start\":\"" + pos(start)
                + "\",\"end\":\"" + pos(end) + "\",\"entryDirection\":\"" + entryDirection
                + "\",\"exitDirection\":\"" + exitDirection + "\"}";
        }
    }

    /**
     * Position is stored immutable so later equality checks compare against a fixed value.
     */
    private record HeadObservation(BlockPos position, long lastProgressTick) {}
}
