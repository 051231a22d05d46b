// Stand-in for Fabric API's ResourceManagerHelper. Holds only what Railways Untold (and its stand-in host) calls.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;

/**
 * Fabric's resource loader for one pack type: it keeps the registered reload listeners and runs
 * them, in registration order, whenever the game (re)loads that type's resources.
 */
public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {}

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener existing : listeners) {
            if (existing.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reload listener "
                        + listener.getFabricId() + " twice!");
            }
        }
        listeners.add(listener);
    }

    /**
     * Host side: (re)loads this pack type's resources from the manager, running every listener on
     * the calling thread (prepare, then apply, one listener after another).
     */
    public CompletableFuture<Void> reload(ResourceManager manager) {
        List<IdentifiableResourceReloadListener> toRun;
        synchronized (this) {
            toRun = List.copyOf(listeners);
        }
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T preparations) {
                return CompletableFuture.completedFuture(preparations);
            }
        };
        Executor sameThread = Runnable::run;
        CompletableFuture<Void> all = CompletableFuture.completedFuture(null);
        for (IdentifiableResourceReloadListener listener : toRun) {
            all = all.thenCompose(ignored -> listener.reload(barrier, manager,
                    InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, sameThread, sameThread));
        }
        return all;
    }
}
