package com.prilevik.railwaysuntold.worldgen.survey;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.placement.SoakTimings;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Runs route surveys (coarse route builds over the world's noise) off the server thread and
 * hands their results back on it: work is queued with {@link #submit}, computed on one
 * background thread, and the finished results are drained at the end of each server tick.
 */
public final class SurveyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Results handed back per tick; the rest wait for the next tick. */
    private static final int MAX_RESULTS_PER_TICK = 4;

    /**
     * Filled on the survey thread and polled on the server thread; this concurrent queue is the
     * only hand-off between the two.
     */
    private static final Queue<Runnable> FINISHED = new ConcurrentLinkedQueue<>();
    /**
     * Counts surveys submitted but not yet queued in FINISHED. A result is added to FINISHED
     * before this count drops, so pendingCount never misses a survey that is still queued.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /**
     * Numbers the thread names and keeps rising across server restarts.
     */
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static volatile ExecutorService executor;

    private SurveyManager() {}

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(SurveyManager::drain);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> shutdown());
    }

    /**
     * Computes {@code work} in the background and later passes its result (null if it threw)
     * to {@code onServerThread} during a server tick.
     */
    public static <T> void submit(String label, Supplier<T> work, Consumer<T> onServerThread) {
        long submitted = SoakTimings.now();
        // Counted before the task is queued, so pendingCount includes it as soon as submit
        // returns.
        RUNNING.incrementAndGet();
        // Captured once so the task can later tell whether the server stopped while it ran, which
        // replaces or clears the executor.
        ExecutorService runOn = executor();
        runOn.execute(() -> {
            SoakTimings.recordPlanQueueWait(submitted);
            long started = SoakTimings.now();
            // A failing survey still hands back null, so the callback always runs unless the
            // server stopped.
            T result = null;
            try {
                result = work.get();
            } catch (RuntimeException e) {
                LOGGER.error("[SURVEY] {} failed", label, e);
            }
            SoakTimings.recordPlanCompute(started);
            T finished = result;
            // The check and the enqueue hold the same lock that shutdown takes, so no result
            // enters FINISHED after shutdown has cleared it.
            synchronized (SurveyManager.class) {
                // A server that stopped meanwhile dropped this survey: its result is not handed to the next one.
                if (executor != runOn) return;
                FINISHED.add(() -> onServerThread.accept(finished));
                RUNNING.decrementAndGet();
            }
        });
    }

    /** Hands finished results back; called at the end of every server tick. */
    public static void drain(MinecraftServer server) {
        int applied = 0;
        Runnable next;
        // At most 4 callbacks run per tick. For example, 10 finished results are handed back over
        // 3 ticks (4, 4, 2).
        while (applied < MAX_RESULTS_PER_TICK && (next = FINISHED.poll()) != null) {
            try {
                next.run();
            } catch (RuntimeException e) {
                LOGGER.error("[SURVEY] Applying a survey result failed", e);
            }
            // A throwing callback is logged and still counted, so it cannot stall the queue.
            applied++;
        }
        if (applied > 0 || !FINISHED.isEmpty()) {
            SoakTimings.taskDrain(applied, !FINISHED.isEmpty());
        }
    }

    /** Surveys still computing or waiting to be handed back. */
    public static int pendingCount() {
        return RUNNING.get() + FINISHED.size();
    }

    private static ExecutorService executor() {
        ExecutorService e = executor;
        if (e == null) {
            synchronized (SurveyManager.class) {
                e = executor;
                if (e == null) {
                    // With one thread, surveys compute one at a time in submission order. The
                    // thread is a daemon so a lingering survey does not keep the JVM alive.
                    e = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "RailwaysUntold-Survey-" + THREADS.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
                    executor = e;
                }
            }
        }
        return e;
    }

    /** Drops queued work and results when the server stops; a survey still computing drops its own result. */
    private static void shutdown() {
        ExecutorService e;
        synchronized (SurveyManager.class) {
            e = executor;
            executor = null;
        }
        // Interrupts the running survey. Its result is then dropped by the executor check in
        // submit.
        if (e != null) e.shutdownNow();
        FINISHED.clear();
        // Surveys still computing are forgotten here, because their own decrement is skipped.
        RUNNING.set(0);
    }
}
