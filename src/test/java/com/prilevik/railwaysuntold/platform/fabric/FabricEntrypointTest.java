/*
 * Loads the mod through its Fabric entrypoint and checks what that loading produces and what a
 * server stop undoes. The manifest on the class path must name FabricEntrypoint as the main
 * entrypoint and depend on Create. Initialising writes the common config file and registers the
 * mod's blocks, their items and its two standalone items. Stopping a session must clear the
 * per-player target, any engaged cruise and the track placer registry.
 */
package com.prilevik.railwaysuntold.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;

import org.junit.jupiter.api.Test;

/** Loading the mod through its Fabric entrypoint: the config file, its content, and what a server stop clears. */
class FabricEntrypointTest {

    @Test
    void manifestNamesTheEntrypointWhichWritesTheConfigAndRegistersTheContent() throws Exception {
        JsonObject manifest;
        // The manifest is read as UTF-8 JSON from the class path root.
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        assertEquals(FabricEntrypoint.class.getName(),
                manifest.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString());
        assertTrue(manifest.getAsJsonObject("depends").has("create"), "the mod's blocks extend Create's");

        ModTestHost.init();
        Path config = FabricLoader.getInstance().getConfigDir().resolve("railways-untold/config.toml");
        assertTrue(Files.readString(config).contains("default_tracks"), "the common config file is written");
        // Each of these three blocks must also be registered as a BlockItem under the same id.
        for (String block : new String[] {"track_generator", "track_location_connector", "cruise_control"}) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(RailwaysUntold.id(block)), block);
            assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(RailwaysUntold.id(block)), block);
        }
        assertTrue(BuiltInRegistries.ITEM.containsKey(RailwaysUntold.id("cruise_control_remote")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(RailwaysUntold.id("safety_zoner")));
    }

    @Test
    void serverStopForgetsPerRunState() throws Exception {
        // The session is not opened in try-with-resources because closing it is the step under
        // test, and the assertions run only after the close.
        ModTestHost.Session s = ModTestHost.start(10L, null, 0.5, 100, 0.5);
        s.command("railwaysuntold target 100 70 100");
        assertEquals(new BlockPos(100, 70, 100), TargetLocationData.getTarget(s.player.getUUID()));
        // A train with a random id and no carriages is enough here, since engage only needs a
        // train to record against.
        var train = new com.simibubi.create.content.trains.entity.Train(java.util.UUID.randomUUID(), null, null,
                java.util.List.of(), java.util.List.of(), false);
        CruiseControlManager.engage(train, 0.5);
        s.close();
        assertNull(TargetLocationData.getTarget(s.player.getUUID()));
        assertFalse(CruiseControlManager.isEngaged(train.id));
        assertTrue(TrackPlacerRegistry.all().isEmpty());
    }
}
