/*
 * Registers the mod's content, menus, packets, contraption interactions, safety-zone events and
 * its two track backends from fabricInit. On a client, fabricInit then registers screens, input
 * and zone rendering through clientInit. Server start marks the system state and initialises the
 * track backends for that server. Server stop marks the stopping state, then empties each
 * per-server registry, queue and loader cache the mod keeps, and finally resets the backends. This
 * lets a later server started in the same process begin with no leftover track heads, networks,
 * targets or cached definitions.
 */
package com.prilevik.railwaysuntold;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlScreen;
import com.prilevik.railwaysuntold.blocks.gui.TrackLocationConnectorScreen;
import com.prilevik.railwaysuntold.contraption.ContraptionInteractionRegistry;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;
import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.registry.ModBlockEntities;
import com.prilevik.railwaysuntold.registry.ModBlocks;
import com.prilevik.railwaysuntold.registry.ModItems;
import com.prilevik.railwaysuntold.registry.ModMenuTypes;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneClientEvents;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneRenderer;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZonerInputEvents;
import com.prilevik.railwaysuntold.safetyzone.network.SafetyZoneServerEvents;
import com.prilevik.railwaysuntold.util.core.SystemStateManager;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.event.CustomEventLoader;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateTrackBackend;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphMaintenanceManager;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphRepairQueue;
import com.prilevik.railwaysuntold.worldgen.integration.ir.IRTrackBackend;
import com.prilevik.railwaysuntold.worldgen.network.RailNetwork;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;
import com.prilevik.railwaysuntold.worldgen.station.CustomStationLoader;
import com.prilevik.railwaysuntold.worldgen.terrain.StructureDetector;
import com.prilevik.railwaysuntold.worldgen.train.CustomTrainLoader;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;

import dev.architectury.registry.menu.MenuRegistry;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Common entry of Railways Untold: registers the mod's content, packets, contraption interactions and
 * track backends, the client side through Architectury's {@link EnvExecutor}, and what starts and stops
 * with the server.
 */
public final class RailwaysUntold {
    /**
     * Namespace for every id built by id() below.
     */
    public static final String MOD_ID = "railwaysuntold";
    public static final Logger LOGGER = LogUtils.getLogger();

    private RailwaysUntold() {}

    /**
     * For example, id("cruise_control") gives railwaysuntold:cruise_control.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

    public static void fabricInit() {
        ModBlocks.register();
        ModItems.register();
        ModBlockEntities.register();
        // clientInit looks up menu types from ModMenuTypes. It runs at the end of fabricInit,
        // after this registration.
        ModMenuTypes.register();

        ModNetworking.register();
        ContraptionInteractionRegistry.register();
        SafetyZoneServerEvents.register();

        // Each backend is registered under an id, the mod id it belongs to and a constructor
        // reference, so no backend object is created here. The "create" id matches the default of
        // the default_tracks setting.
        TrackBackends.register("create", "create", CreateTrackBackend::new);
        TrackBackends.register(IRTrackBackend.ID, IRTrackBackend.MOD_ID, IRTrackBackend::new);

        // The supplier returns a method reference, so clientInit and the screen and renderer
        // classes it touches are only reached when running on a client.
        EnvExecutor.runInEnv(Env.CLIENT, () -> RailwaysUntold::clientInit);
        LOGGER.info("Railways Untold initialized");
    }

    private static void clientInit() {
        // Binds each menu type to the screen that opens for it on the client.
        MenuRegistry.registerScreenFactory(ModMenuTypes.CRUISE_CONTROL.get(), CruiseControlScreen::new);
        MenuRegistry.registerScreenFactory(ModMenuTypes.TRACK_LOCATION_CONNECTOR.get(), TrackLocationConnectorScreen::new);
        SafetyZoneClientEvents.register();
        SafetyZonerInputEvents.register();
        // Zones are drawn after translucent geometry, using the camera position from the render
        // context.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context ->
                SafetyZoneRenderer.renderZones(context.matrixStack(), context.camera().getPosition()));
    }

    public static void onServerStartingImpl(MinecraftServer server) {
        // Marks the starting state before any backend is initialised for this server.
        SystemStateManager.markServerStarting();
        TrackBackends.initialize(server);
    }

    public static void onServerStoppingImpl(MinecraftServer server) {
        // The stopping state is set before any cache below is cleared.
        SystemStateManager.markServerStopping();
        TrackPlacerRegistry.clear();
        RailNetwork.clearAll();
        GraphRepairQueue.clearQueue();
        GraphMaintenanceManager.reset();
        CruiseControlManager.clearAll();
        ContraptionSleepManager.clear();
        TargetLocationData.clearAll();
        CustomEventLoader.clearCache();
        CustomStationLoader.clearCache();
        CustomTrainLoader.clearCache();
        VillageLocator.clearCache();
        StructureDetector.clearCache();
        // Reset last, after the placers, networks and repair queues that work through the backends
        // have been cleared. initialize runs again on the next server start.
        TrackBackends.reset();
    }
}
