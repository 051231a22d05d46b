package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Holds back Create's track propagation while a batch of placements is open. Batches nest;
 * propagation requested inside one is remembered once per position and run when the
 * outermost batch ends, so a burst of placements rebuilds the graph once per anchor.
 */
public final class PropagationSuppressor {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static int depth;
    /** Anchors whose propagation was held back, in request order. */
    private static final Map<String, Pending> PENDING = new LinkedHashMap<>();

    private record Pending(ServerLevel level, BlockPos pos) {}

    private PropagationSuppressor() {}

    public static synchronized void beginBatch() {
        depth++;
    }

    /** Closes a batch; closing the outermost one runs the propagation held back meanwhile. */
    public static void endBatch() {
        Pending[] due;
        synchronized (PropagationSuppressor.class) {
            if (depth == 0) {
                LOGGER.warn("[TRACK-BACKEND] endBatch without a matching beginBatch");
                return;
            }
            if (--depth > 0) return;
            due = PENDING.values().toArray(new Pending[0]);
            PENDING.clear();
        }
        for (Pending pending : due) {
            BlockState state = pending.level().getBlockState(pending.pos());
            CreateTrackUtil.triggerTrackPropagator(pending.level(), pending.pos(), state);
        }
    }

    public static synchronized boolean isSuppressed() {
        return depth > 0;
    }

    /** Remembers an anchor to propagate when the batch ends; false when no batch is open. */
    static synchronized boolean defer(ServerLevel level, BlockPos pos) {
        if (depth == 0) return false;
        PENDING.putIfAbsent(level.dimension().location() + "@" + pos.asLong(), new Pending(level, pos.immutable()));
        return true;
    }
}
