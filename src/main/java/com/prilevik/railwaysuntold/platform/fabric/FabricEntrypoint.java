/*
 * Hooks the mod into Fabric at startup. It registers the common config file, runs shared init,
 * attaches each subsystem's server event handlers, then adds server start and stop callbacks. It
 * also registers four datapack reload listeners. Each loader is a vanilla
 * PreparableReloadListener, so it is wrapped in a Fabric IdentifiableResourceReloadListener that
 * supplies an ID and forwards reload calls unchanged.
 */
package com.prilevik.railwaysuntold.platform.fabric;

import com.prilevik.railwaysuntold.Config;
import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.ServerTickHandler;
import com.prilevik.railwaysuntold.command.RailwaysUntoldCommands;
import com.prilevik.railwaysuntold.datapack.BiomeSettingsLoader;
import com.prilevik.railwaysuntold.datapack.EventDefinitionLoader;
import com.prilevik.railwaysuntold.datapack.StationDefinitionLoader;
import com.prilevik.railwaysuntold.datapack.TrainDefinitionLoader;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.DeferredConnectionManager;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.DeferredTunnelFinisher;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphMaintenanceManager;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphRepairQueue;
import com.prilevik.railwaysuntold.worldgen.placement.ChunkLoadTrackExpander;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementInitializer;
import com.prilevik.railwaysuntold.worldgen.placement.companion.DeferredCompanionQueue;
import com.prilevik.railwaysuntold.worldgen.survey.SurveyManager;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.DeferredTerrainClearer;
import com.prilevik.railwaysuntold.worldgen.train.TrackGraphReadyListener;

import fuzs.forgeconfigapiport.api.config.v2.ForgeConfigRegistry;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Fabric entrypoint for Railways Untold.
 * Registers Fabric API event handlers.
 */
public class FabricEntrypoint implements ModInitializer {

    /**
     * Fabric calls this once when the mod loads; the config file is registered under the
     * railways-untold folder before any of the shared init or handler registration below runs.
     */
    @Override
    public void onInitialize() {
        // Register config through the Forge config API port
        ForgeConfigRegistry.INSTANCE.register(RailwaysUntold.MOD_ID, ModConfig.Type.COMMON, Config.SPEC, "railways-untold/config.toml");


        // Common init
        RailwaysUntold.fabricInit();

        // Server event handlers
        ServerTickHandler.registerFabric();
        // Each subsystem attaches its own Fabric event handlers through a static registerFabric
        // call, and they are registered in the order listed here.
        RailwaysUntoldCommands.registerFabric();
        ChunkLoadTrackExpander.registerFabric();
        TrackPlacementInitializer.registerFabric();
        DeferredCompanionQueue.registerFabric();
        DeferredTerrainClearer.registerFabric();
        DeferredConnectionManager.registerFabric();
        DeferredTunnelFinisher.registerFabric();
        GraphRepairQueue.registerFabric();
        GraphMaintenanceManager.registerFabric();
        SurveyManager.registerFabric();

        // Graph lifecycle
        TrackGraphReadyListener.registerFabric();

        // Server lifecycle
        ServerLifecycleEvents.SERVER_STARTING.register(RailwaysUntold::onServerStartingImpl);
        // SERVER_STARTING fires before the worlds load and SERVER_STOPPING fires before shutdown,
        // so the shared start and stop logic brackets each server session.
        ServerLifecycleEvents.SERVER_STOPPING.register(RailwaysUntold::onServerStoppingImpl);

        // Resource reload listeners (datapack registries)
        registerReloadListener("event_definitions", EventDefinitionLoader.INSTANCE);
        // Each short name becomes the listener's namespaced Fabric ID through RailwaysUntold.id,
        // so these four names must stay distinct from one another.
        registerReloadListener("station_definitions", StationDefinitionLoader.INSTANCE);
        registerReloadListener("train_definitions", TrainDefinitionLoader.INSTANCE);
        registerReloadListener("biome_settings", BiomeSettingsLoader.INSTANCE);
    }

    /**
     * The listener is registered for SERVER_DATA, so it runs on datapack loads at server start and
     * on /reload, not on client resource pack reloads.
     */
    private static void registerReloadListener(String id, PreparableReloadListener listener) {
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(
                new IdentifiableResourceReloadListener() {
                    @Override
                    public ResourceLocation getFabricId() {
                        // Fabric uses this ID to tell reload listeners apart and to resolve
                        // ordering dependencies between them.
                        return RailwaysUntold.id(id);
                    }

                    @Override
                    public java.util.concurrent.CompletableFuture<Void> reload(
                            PreparableReloadListener.PreparationBarrier barrier,
                            ResourceManager manager,
                            ProfilerFiller prepProfiler,
                            ProfilerFiller applyProfiler,
                            java.util.concurrent.Executor prepExecutor,
                            java.util.concurrent.Executor applyExecutor) {
                        // All six arguments are passed through untouched, so the wrapped loader's
                        // prepare and apply phases and its wait on the barrier behave exactly as
                        // if it were registered directly; returning its future lets the reload
                        // wait for it to finish.
                        return listener.reload(barrier, manager, prepProfiler, applyProfiler, prepExecutor, applyExecutor);
                    }
                }
        );
    }
}
