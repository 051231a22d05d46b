package com.prilevik.railwaysuntold.worldgen.integration.deferred;

import net.minecraft.server.level.ServerLevel;

/**
 * Shared base of the deferred work queues: a processing pass at most every
 * {@link #getProcessIntervalTicks()} ticks, and the level checks queued entries need (an entry
 * belongs to one dimension; an entry whose level object is not the running one is left over
 * from an earlier server session).
 */
public abstract class DeferredProcessingManager {

    private static final long NEVER = Long.MIN_VALUE;

    private long lastProcessTick = NEVER;

    protected DeferredProcessingManager() {}

    /** Ticks between two processing passes. */
    protected abstract int getProcessIntervalTicks();

    /** Whether a pass is due at {@code gameTime}; a due pass is claimed. */
    protected boolean claimProcessTick(long gameTime) {
        if (lastProcessTick != NEVER && gameTime >= lastProcessTick
                && gameTime - lastProcessTick < getProcessIntervalTicks()) {
            return false;
        }
        lastProcessTick = gameTime;
        return true;
    }

    /** The next check runs a pass at once. */
    public void resetProcessTick() {
        lastProcessTick = NEVER;
    }

    public boolean isSameDimension(ServerLevel entryLevel, ServerLevel current) {
        return entryLevel.dimension().equals(current.dimension());
    }

    /** The entry was queued in this dimension, but on a level of an earlier server session. */
    public boolean isStaleLevel(ServerLevel entryLevel, ServerLevel current) {
        return entryLevel != current && isSameDimension(entryLevel, current);
    }
}
