package com.prilevik.railwaysuntold.util.core;

/**
 * Tracks whether the server is shutting down, so background queues stop touching the world
 * while it is being saved and closed. The server lifecycle hooks mark the start and the stop.
 */
public final class SystemStateManager {

    private static volatile boolean shuttingDown;

    private SystemStateManager() {}

    /** Called when the server starts: work may run. */
    public static void markServerStarting() {
        shuttingDown = false;
    }

    /** Called when the server begins stopping: background work must stop. */
    public static void markServerStopping() {
        shuttingDown = true;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }
}
