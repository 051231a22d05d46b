package com.prilevik.railwaysuntold;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;
import com.prilevik.railwaysuntold.contraption.sleep.TrainBedRespawnTracker;
import com.prilevik.railwaysuntold.worldgen.placement.AutoLoadController;
import com.prilevik.railwaysuntold.worldgen.placement.SoakDiagnostics;
import com.prilevik.railwaysuntold.worldgen.placement.SoakTimings;
import com.prilevik.railwaysuntold.worldgen.placement.TrackExpansionOrchestrator;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * The mod's server tick: runs tasks scheduled some ticks ahead, grows every level's track
 * network, and ticks cruise control, train-bed respawn bindings, the autoload session and the
 * soak diagnostics.
 *
 * <p>Delayed tasks run at most {@link #MAX_TASKS_PER_TICK} per tick (the rest wait for the next
 * tick); critical tasks always run when due.
 */
public final class ServerTickHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ordinary delayed tasks run per tick at most. */
    public static final int MAX_TASKS_PER_TICK = 64;

    private record Task(long dueTick, Runnable action) {}

    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Task> CRITICAL_TASKS = new ArrayList<>();
    private static long currentTick;

    private ServerTickHandler() {
    }

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(ServerTickHandler::onServerTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    /** Runs {@code task} on the server thread {@code delayTicks} ticks from now (at least the next tick). */
    public static void scheduleDelayed(Runnable task, int delayTicks) {
        synchronized (TASKS) {
            TASKS.add(new Task(currentTick + Math.max(1, delayTicks), task));
        }
    }

    /** Like {@link #scheduleDelayed}, but never held back by the per-tick task budget. */
    public static void scheduleCriticalDelayed(Runnable task, int delayTicks) {
        synchronized (TASKS) {
            CRITICAL_TASKS.add(new Task(currentTick + Math.max(1, delayTicks), task));
        }
    }

    static void onServerTick(MinecraftServer server) {
        currentTick++;
        runDueTasks();

        for (ServerLevel level : server.getAllLevels()) {
            TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(level);
            if (orchestrator != null) {
                try {
                    orchestrator.tick();
                } catch (RuntimeException e) {
                    LOGGER.error("[TRACK-TICK] Expansion tick failed in {}: {}", level.dimension(), e.toString(), e);
                }
            }
            TrainBedRespawnTracker.get(level).tick();
        }

        CruiseControlManager.tick(server);
        AutoLoadController.tick(server);
        SoakDiagnostics.tickManagedSession(server);
        SoakTimings.tick(server);
    }

    private static void runDueTasks() {
        List<Runnable> due = new ArrayList<>();
        boolean overflowed;
        synchronized (TASKS) {
            takeDue(CRITICAL_TASKS, due, Integer.MAX_VALUE);
            overflowed = takeDue(TASKS, due, MAX_TASKS_PER_TICK);
        }
        for (Runnable task : due) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("[TRACK-TICK] Scheduled task failed: {}", e.toString(), e);
            }
        }
        SoakTimings.taskDrain(due.size(), overflowed);
    }

    /** Moves up to {@code limit} due tasks (oldest first) into {@code out}; true if due tasks remain. */
    private static boolean takeDue(List<Task> tasks, List<Runnable> out, int limit) {
        int taken = 0;
        Iterator<Task> it = tasks.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.dueTick() > currentTick) continue;
            if (taken >= limit) return true;
            out.add(task.action());
            it.remove();
            taken++;
        }
        return false;
    }

    /** Drops every pending task (server stopped). */
    static void clear() {
        synchronized (TASKS) {
            TASKS.clear();
            CRITICAL_TASKS.clear();
        }
        currentTick = 0L;
    }
}
