/*
 * Collects diagnostic timings and counters for the railway placement pipeline and publishes them
 * as a periodic log line and a JSON file. Callers take a start stamp with now(), then pass it to a
 * record method, which turns the elapsed nanoseconds into microseconds and adds them to a named
 * Stat bucket. Per-head intervals such as the rebuild gate and chunk deferral are instead opened
 * and closed by head UUID in concurrent maps. The server tick hook calls tick(), which emits the
 * log line and rewrites timings.json each time 600 server ticks have passed. reset() zeroes
 * everything and restarts the session clock.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Diagnostic-only timing counters, split into named buckets. Gated behind
 * {@link SoakDiagnostics#isEnabled()}: while disabled every record/entry/drain
 * call returns immediately, and {@link #now()} returns 0, which the record
 * methods treat as "not timed".
 *
 * <p>Output: a {@code [SOAK-TIMING]} line to the log plus
 * {@code <soakDiagnosticsDir>/timings.json}, every {@link #EMIT_INTERVAL_TICKS}.
 *
 * <p>All accumulators are {@link LongAdder}/{@link AtomicLong} based, so they
 * may be updated from any thread.
 */
public final class SoakTimings {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Log and JSON emit cadence (~30 s at 20 TPS). */
    private static final long EMIT_INTERVAL_TICKS = 600L;

    /** One named latency accumulator; cheap to update from any thread. */
    private static final class Stat {
        /**
         * Number of samples recorded; avgMicros() divides the running total by it.
         */
        final LongAdder count = new LongAdder();
        final LongAdder totalMicros = new LongAdder();
        /**
         * Largest single sample in microseconds, kept at 0 until something larger arrives.
         */
        final AtomicLong maxMicros = new AtomicLong(0L);

        void record(long micros) {
            // The count and the total are separate adders, so a concurrent reader may see a sample
            // counted before its time is added.
            count.increment();
            totalMicros.add(micros);
            // accumulateAndGet with Math::max retries atomically, so concurrent recorders can't
            // lose a larger value.
            maxMicros.accumulateAndGet(micros, Math::max);
        }

        long avgMicros() {
            long n = count.sum();
            // Guards the empty bucket: with no samples the average is 0 rather than a division by
            // zero.
            return n == 0 ? 0 : totalMicros.sum() / n;
        }

        /** {@code "Nx avg=Ams max=Mms"} — lands in the log line. */
        String summarizeMs() {
            // Microseconds are truncated to whole milliseconds: count 3 and total 4500µs give avg
            // 1500µs, shown as "3x avg=1ms", and a 999µs max shows as "max=0ms".
            return count.sum() + "x avg=" + (avgMicros() / 1000L) + "ms max=" + (maxMicros.get() / 1000L) + "ms";
        }

        String json() {
            // Hand-built JSON object with the same truncated millisecond values, plus the total;
            // writeJson embeds it as the value of one key.
            return "{\"count\":" + count.sum() + ",\"avgMs\":" + (avgMicros() / 1000L)
                    + ",\"maxMs\":" + (maxMicros.get() / 1000L) + ",\"totalMs\":" + (totalMicros.sum() / 1000L) + "}";
        }
    }

    // ---- latency buckets -----------------------------------------------------
    private static final Stat PLAN_QUEUE_WAIT = new Stat();
    private static final Stat PLAN_COMPUTE = new Stat();
    private static final Stat REBUILD_GATE = new Stat();
    private static final Stat SEGMENT_PLACE = new Stat();
    private static final Stat CHUNK_DEFER_WAIT = new Stat();
    private static final Stat AREA_RELIGHT = new Stat();
    private static final Stat CLEARING_FINALIZE = new Stat();

    // ---- plan sub-buckets -----------------------------------------------------
    private static final Stat PLAN_FIELD_BUILD = new Stat();
    private static final Stat PLAN_PREFETCH = new Stat();
    private static final Stat PLAN_SEARCH = new Stat();
    private static final Stat STRUCTURE_SCAN = new Stat();
    private static final Stat STRUCT_RECHECK = new Stat();
    private static final Stat PLAN_CONNECT = new Stat();
    private static final Stat PLAN_CLASSIFY = new Stat();
    private static final Stat PLAN_DETECT = new Stat();
    private static final Stat PLAN_COMPILE = new Stat();

    // ---- counters -------------------------------------------------------------
    private static final LongAdder RELIGHT_BLOCKS = new LongAdder();
    private static final LongAdder PLAN_DEFER_CYCLES = new LongAdder();
    private static final LongAdder PLAN_VALIDATION_REPLANS = new LongAdder();
    private static final LongAdder SEGMENTS_PLACED = new LongAdder();
    private static final LongAdder SEGMENT_FAILURES = new LongAdder();
    private static final LongAdder HELD_WINDOW_OR_DRAIN = new LongAdder();
    private static final LongAdder HELD_OUTSIDE_PLAYER_RANGE = new LongAdder();
    private static final LongAdder TASKS_EXECUTED = new LongAdder();
    private static final LongAdder TASK_OVERFLOW_TICKS = new LongAdder();

    // ---- open intervals (head id -> nanos of interval start) ------------------
    private static final Map<UUID, Long> REBUILD_GATE_OPENED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> DEFER_STARTED = new ConcurrentHashMap<>();

    /**
     * Server tick of the last emit; 0 until the first emit and again after reset().
     */
    private static long lastEmitTick;
    /**
     * Set only by reset(); elapsedSec in timings.json is measured from this value.
     */
    private static long sessionStartMs;

    private SoakTimings() {
    }

    private static boolean enabled() {
        return SoakDiagnostics.isEnabled();
    }

    /**
     * {@code System.nanoTime()} when recording, otherwise 0.
     */
    public static long now() {
        // The 0 return is the "not timed" marker checked by every record method, so a stamp taken
        // while disabled is later ignored.
        return enabled() ? System.nanoTime() : 0L;
    }

    private static void record(Stat stat, long startNanos) {
        // Skips both stamps taken while disabled and any interval during which diagnostics were
        // switched off.
        if (startNanos == 0L || !enabled()) return;
        // Integer division turns nanoseconds into whole microseconds, so anything under 1µs
        // records as 0.
        stat.record((System.nanoTime() - startNanos) / 1000L);
    }

    // ---- recording entry points -----------------------------------------------

    public static void recordPlanQueueWait(long submitNanos) {
        record(PLAN_QUEUE_WAIT, submitNanos);
    }

    public static void recordPlanCompute(long startNanos) {
        record(PLAN_COMPUTE, startNanos);
    }

    /** Head entered the rebuild gate (first entry per head wins). */
    public static void rebuildGateEntered(UUID headId) {
        if (!enabled() || headId == null) return;
        // putIfAbsent keeps the earliest timestamp if a head enters repeatedly, so the recorded
        // interval spans the whole wait.
        REBUILD_GATE_OPENED.putIfAbsent(headId, System.nanoTime());
    }

    /** Head cleared the rebuild gate; pairs with {@link #rebuildGateEntered}. */
    public static void rebuildGateReleased(UUID headId) {
        if (!enabled() || headId == null) return;
        // remove both reads and closes the interval: a release with no matching entry, or a second
        // release, records nothing.
        Long opened = REBUILD_GATE_OPENED.remove(headId);
        if (opened != null) {
            // The interval is measured from the entry stamp, not from a now() value passed by the
            // caller.
            REBUILD_GATE.record((System.nanoTime() - opened) / 1000L);
        }
    }

    public static void planDeferCycle() {
        if (enabled()) PLAN_DEFER_CYCLES.increment();
    }

    public static void planValidationReplan() {
        if (enabled()) PLAN_VALIDATION_REPLANS.increment();
    }

    public static void recordSegmentPlace(long startNanos, boolean success) {
        if (startNanos == 0L || !enabled()) return;
        SEGMENT_PLACE.record((System.nanoTime() - startNanos) / 1000L);
        // Every timed placement adds one latency sample and exactly one of the success or failure
        // counters.
        if (success) SEGMENTS_PLACED.increment(); else SEGMENT_FAILURES.increment();
    }

    public static void recordPlanFieldBuild(long startNanos) { record(PLAN_FIELD_BUILD, startNanos); }
    public static void recordPlanPrefetch(long startNanos) { record(PLAN_PREFETCH, startNanos); }
    public static void recordPlanSearch(long startNanos) { record(PLAN_SEARCH, startNanos); }
    public static void recordStructureScan(long startNanos) { record(STRUCTURE_SCAN, startNanos); }
    public static void recordStructRecheck(long startNanos) { record(STRUCT_RECHECK, startNanos); }
    public static void recordPlanConnect(long startNanos) { record(PLAN_CONNECT, startNanos); }
    public static void recordPlanClassify(long startNanos) { record(PLAN_CLASSIFY, startNanos); }
    public static void recordPlanDetect(long startNanos) { record(PLAN_DETECT, startNanos); }
    public static void recordPlanCompile(long startNanos) { record(PLAN_COMPILE, startNanos); }

    public static void recordAreaRelight(long startNanos, long blocksChecked) {
        // Same "not timed" rule as record(); when it is skipped the block count is also dropped,
        // so relightBlocks only covers timed relights.
        if (startNanos == 0L || !enabled()) return;
        AREA_RELIGHT.record((System.nanoTime() - startNanos) / 1000L);
        // Adds the caller's count unchanged; it is a running total across all relights, not an
        // average.
        RELIGHT_BLOCKS.add(blocksChecked);
    }

    public static void recordClearingFinalize(long startNanos) {
        record(CLEARING_FINALIZE, startNanos);
    }

    /** Head entered chunk-wait deferral (first start per head wins). */
    public static void deferStarted(UUID headId) {
        if (!enabled() || headId == null) return;
        // First start wins, matching rebuildGateEntered; heads still present here are reported as
        // openDefers.
        DEFER_STARTED.putIfAbsent(headId, System.nanoTime());
    }

    /** Head left chunk-wait deferral; pairs with {@link #deferStarted}. */
    public static void deferEnded(UUID headId) {
        if (!enabled() || headId == null) return;
        // A missing start (never deferred, already ended, or cleared by reset) records nothing.
        Long start = DEFER_STARTED.remove(headId);
        if (start != null) {
            CHUNK_DEFER_WAIT.record((System.nanoTime() - start) / 1000L);
        }
    }

    /** Counts a held head; any reason other than "outside-player-range" counts as window-or-drain. */
    public static void headHeld(String reason) {
        if (!enabled()) return;
        // Constant-first equals is null-safe, so a null reason counts as window-or-drain.
        if ("outside-player-range".equals(reason)) {
            HELD_OUTSIDE_PLAYER_RANGE.increment();
        } else {
            HELD_WINDOW_OR_DRAIN.increment();
        }
    }

    /** Per-tick task drain; {@code overflowed} counts the tick as an overflow tick. */
    public static void taskDrain(int executed, boolean overflowed) {
        if (!enabled()) return;
        // executed is added as given, so tasksExecuted is the total over all drained ticks.
        TASKS_EXECUTED.add(executed);
        if (overflowed) TASK_OVERFLOW_TICKS.increment();
    }

    /** Zeroes every diagnostic and restarts the session clock. */
    public static synchronized void reset() {
        // Every Stat bucket must be listed here; one left out would keep its old numbers after
        // reset.
        for (Stat s : new Stat[]{PLAN_QUEUE_WAIT, PLAN_COMPUTE, REBUILD_GATE, SEGMENT_PLACE,
                CHUNK_DEFER_WAIT, AREA_RELIGHT, CLEARING_FINALIZE, PLAN_FIELD_BUILD, PLAN_PREFETCH,
                PLAN_SEARCH, STRUCTURE_SCAN, STRUCT_RECHECK, PLAN_CONNECT, PLAN_CLASSIFY, PLAN_DETECT, PLAN_COMPILE}) {
            s.count.reset();
            s.totalMicros.reset();
            // max is set back to 0 so the next sample of any size becomes the new maximum.
            s.maxMicros.set(0L);
        }
        for (LongAdder a : new LongAdder[]{PLAN_DEFER_CYCLES, PLAN_VALIDATION_REPLANS,
                SEGMENTS_PLACED, SEGMENT_FAILURES, HELD_WINDOW_OR_DRAIN, HELD_OUTSIDE_PLAYER_RANGE,
                TASKS_EXECUTED, TASK_OVERFLOW_TICKS, RELIGHT_BLOCKS}) {
            a.reset();
        }
        // Clearing the open-interval maps drops heads mid-interval; their later release or end
        // finds no entry and records nothing.
        REBUILD_GATE_OPENED.clear();
        DEFER_STARTED.clear();
        // With lastEmitTick at 0, the next tick() at any server tick count of 600 or more emits at
        // once.
        lastEmitTick = 0L;
        // Wall-clock time, not nanoTime, because elapsedSec is reported in seconds of real time.
        sessionStartMs = System.currentTimeMillis();
    }

    /** Tick hook: emits the summary + JSON every {@link #EMIT_INTERVAL_TICKS}. */
    public static void tick(MinecraftServer server) {
        if (!enabled()) return;
        long now = server.getTickCount();
        // Example: lastEmitTick 1200 and tick count 1799 give 599, so nothing is emitted; at 1800
        // the difference reaches 600 and an emit follows.
        if (now - lastEmitTick < EMIT_INTERVAL_TICKS) return;
        // Stored before emitting, so a slow or failing file write doesn't trigger another emit on
        // the next tick.
        lastEmitTick = now;
        emit(now);
    }

    private static void emit(long tickCount) {
        // Read once so the log line and the JSON file report the same block count.
        long blocks = AutoLoadController.getTotalTrackBlocks();
        // The placeholders are filled in order from the argument list below, so adding a field
        // means adding both a placeholder and an argument at the same position.
        LOGGER.info("[SOAK-TIMING] tick={} blocks={} segments={} segFail={} place[{}] plans[{}] planQueue[{}] rebuildGate[{}] planDeferCycles={} validationReplans={} chunkDefers[{}] openDefers={} held(window)={} held(proximity)={} tasks={} taskOverflowTicks={} relight[{}] relightBlocks={} clearFinalize[{}] fieldBuild[{}] prefetch[{}] search[{}] structScan[{}] structRecheck[{}] connect[{}] classify[{}] detect[{}] compile[{}] tickEma={}ms",
                tickCount, blocks,
                SEGMENTS_PLACED.sum(), SEGMENT_FAILURES.sum(),
                SEGMENT_PLACE.summarizeMs(),
                PLAN_COMPUTE.summarizeMs(),
                PLAN_QUEUE_WAIT.summarizeMs(),
                REBUILD_GATE.summarizeMs(),
                PLAN_DEFER_CYCLES.sum(),
                PLAN_VALIDATION_REPLANS.sum(),
                CHUNK_DEFER_WAIT.summarizeMs(),
                DEFER_STARTED.size(),
                HELD_WINDOW_OR_DRAIN.sum(),
                HELD_OUTSIDE_PLAYER_RANGE.sum(),
                TASKS_EXECUTED.sum(),
                TASK_OVERFLOW_TICKS.sum(),
                AREA_RELIGHT.summarizeMs(),
                RELIGHT_BLOCKS.sum(),
                CLEARING_FINALIZE.summarizeMs(),
                PLAN_FIELD_BUILD.summarizeMs(),
                PLAN_PREFETCH.summarizeMs(),
                PLAN_SEARCH.summarizeMs(),
                STRUCTURE_SCAN.summarizeMs(),
                STRUCT_RECHECK.summarizeMs(),
                PLAN_CONNECT.summarizeMs(),
                PLAN_CLASSIFY.summarizeMs(),
                PLAN_DETECT.summarizeMs(),
                PLAN_COMPILE.summarizeMs(),
                String.format(Locale.ROOT, "%.1f", AutoLoadController.tickPeriodEma()));
        // The JSON is written after the log line and takes its sums separately, so values updated
        // in between can differ slightly between the two outputs.
        writeJson(tickCount, blocks);
    }

    private static void writeJson(long tickCount, long blocks) {
        // The output directory comes from a system property, falling back to a relative
        // "soak-anomalies" path resolved against the working directory.
        Path root = Path.of(System.getProperty(SoakDiagnostics.OUTPUT_PROPERTY, "soak-anomalies"));
        // The key order follows the log line; each bucket value is the object built by
        // Stat.json().
        String json = "{\n"
                + "  \"tick\": " + tickCount + ",\n"
                + "  \"elapsedSec\": " + ((System.currentTimeMillis() - sessionStartMs) / 1000L) + ",\n"
                + "  \"trackBlocks\": " + blocks + ",\n"
                + "  \"segmentsPlaced\": " + SEGMENTS_PLACED.sum() + ",\n"
                + "  \"segmentFailures\": " + SEGMENT_FAILURES.sum() + ",\n"
                + "  \"segmentPlace\": " + SEGMENT_PLACE.json() + ",\n"
                + "  \"planCompute\": " + PLAN_COMPUTE.json() + ",\n"
                + "  \"planQueueWait\": " + PLAN_QUEUE_WAIT.json() + ",\n"
                + "  \"rebuildGate\": " + REBUILD_GATE.json() + ",\n"
                + "  \"planDeferCycles\": " + PLAN_DEFER_CYCLES.sum() + ",\n"
                + "  \"planValidationReplans\": " + PLAN_VALIDATION_REPLANS.sum() + ",\n"
                + "  \"chunkDeferWait\": " + CHUNK_DEFER_WAIT.json() + ",\n"
                + "  \"openDefers\": " + DEFER_STARTED.size() + ",\n"
                + "  \"heldWindowOrDrain\": " + HELD_WINDOW_OR_DRAIN.sum() + ",\n"
                + "  \"heldOutsidePlayerRange\": " + HELD_OUTSIDE_PLAYER_RANGE.sum() + ",\n"
                + "  \"tasksExecuted\": " + TASKS_EXECUTED.sum() + ",\n"
                + "  \"taskOverflowTicks\": " + TASK_OVERFLOW_TICKS.sum() + ",\n"
                + "  \"areaRelight\": " + AREA_RELIGHT.json() + ",\n"
                + "  \"relightBlocks\": " + RELIGHT_BLOCKS.sum() + ",\n"
                + "  \"clearingFinalize\": " + CLEARING_FINALIZE.json() + ",\n"
                + "  \"planFieldBuild\": " + PLAN_FIELD_BUILD.json() + ",\n"
                + "  \"planPrefetch\": " + PLAN_PREFETCH.json() + ",\n"
                + "  \"planSearch\": " + PLAN_SEARCH.json() + ",\n"
                + "  \"structureScan\": " + STRUCTURE_SCAN.json() + ",\n"
                + "  \"structRecheck\": " + STRUCT_RECHECK.json() + ",\n"
                + "  \"planConnect\": " + PLAN_CONNECT.json() + ",\n"
                + "  \"planClassify\": " + PLAN_CLASSIFY.json() + ",\n"
                + "  \"planDetect\": " + PLAN_DETECT.json() + ",\n"
                + "  \"planCompile\": " + PLAN_COMPILE.json() + ",\n"
                + "  \"tickPeriodEmaMs\": " + String.format(Locale.ROOT, "%.1f", AutoLoadController.tickPeriodEma()) + "\n"
                + "}\n";
        try {
            // Creates any missing parent directories; it does nothing if they already exist.
            Files.createDirectories(root);
            // writeString with default options truncates the file, so timings.json only ever holds
            // the latest snapshot.
            Files.writeString(root.resolve("timings.json"), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The failure is logged and swallowed, so diagnostics never break the tick; the next
            // emit tries again.
            LOGGER.warn("[SOAK-TIMING] Failed to write timings.json: {}", e.getMessage());
        }
    }
}
