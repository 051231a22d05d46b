// Stand-in for Minecraft's PreparableReloadListener: data reloaded in a preparation and an apply step.
// Holds only what Railways Untold calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                   ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    /** Waits until every listener has prepared before the apply steps run. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}
