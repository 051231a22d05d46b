/*
 * Tests how TrackBackends picks the active backend when a server starts. The test flips which mods
 * the loader reports and writes a config file for each case. A world's pin wins while its mod is
 * loaded; otherwise a sole installed backend is taken and pinned; with several installed,
 * default_tracks decides. The loader and the config registration are shared static state, so
 * restore puts them back after each test.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.Config;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateTrackBackend;

import fuzs.forgeconfigapiport.api.config.v2.ForgeConfigRegistry;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backend choice at server start: none installed, one installed, config among several, pinned world. */
class TrackBackendsTest {

    @TempDir
    Path dir;

    /**
     * Builds a TrackBackend from a dynamic proxy that answers only id and modId and returns null
     * for every other call, so it can take part in backend selection but not in placing track.
     */
    private static TrackBackend fake(String id, String modId) {
        return (TrackBackend) Proxy.newProxyInstance(TrackBackend.class.getClassLoader(),
            new Class<?>[] {TrackBackend.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "id" -> id;
                case "modId" -> modId;
                default -> null;
            });
    }

    private void configure(String defaultTracks) throws Exception {
        // Each value gets its own file named after it, such as zeta.toml, inside the per-test
        // temporary directory.
        Path file = dir.resolve(defaultTracks + ".toml");
        Files.writeString(file, "[general]\ndefault_tracks = \"" + defaultTracks + "\"\n");
        // Registering again under the same mod id and type points Config.SPEC at the file just
        // written.
        ForgeConfigRegistry.INSTANCE.register("railwaysuntold", ModConfig.Type.COMMON, Config.SPEC, file.toString());
    }

    @AfterEach
    void restore() {
        // Puts the loader back to Create present and the fake mod absent, and points the config at
        // a path under defaults that the test never writes.
        FabricLoader.getInstance().setModLoaded("create", true);
        FabricLoader.getInstance().setModLoaded("zetamod", false);
        ForgeConfigRegistry.INSTANCE.register("railwaysuntold", ModConfig.Type.COMMON, Config.SPEC,
            dir.resolve("defaults/config.toml").toString());
    }

    @Test
    void backendIsChosenByPinThenSingleInstalledThenConfig() throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        TrackBackends.register("create", "create", CreateTrackBackend::new);
        // The backend id and mod id differ here, and only loading zetamod makes zeta a candidate,
        // so availability follows the mod id.
        TrackBackends.register("zeta", "zetamod", () -> fake("zeta", "zetamod"));
        configure("zeta");

        // No rail mod installed: generation stays off and the world is not pinned.
        loader.setModLoaded("create", false);
        // Each server gets its own directory, so its overworld starts with no pin.
        MinecraftServer none = new MinecraftServer(1L, dir.resolve("none"));
        TrackBackends.initialize(none);
        assertFalse(TrackBackends.hasActiveBackend());
        assertNull(TrackBackendSavedData.get(none.overworld()).pinnedBackendId());

        // Only Create installed: it is used (config names another) and the world is pinned to it.
        loader.setModLoaded("create", true);
        MinecraftServer world = new MinecraftServer(2L, dir.resolve("world"));
        // default_tracks names zeta, but zetamod is not loaded yet, so Create is the only
        // installed backend.
        TrackBackends.initialize(world);
        assertInstanceOf(CreateTrackBackend.class, TrackBackends.active());
        assertEquals("create", TrackBackendSavedData.get(world.overworld()).pinnedBackendId());

        // Several installed: a fresh world follows default_tracks.
        loader.setModLoaded("zetamod", true);
        MinecraftServer fresh = new MinecraftServer(3L, dir.resolve("fresh"));
        TrackBackends.initialize(fresh);
        assertEquals("zeta", TrackBackends.active().id());

        // The pinned world keeps Create despite the config; without Create it generates nothing.
        TrackBackends.initialize(world);
        assertEquals("create", TrackBackends.active().id());
        loader.setModLoaded("create", false);
        TrackBackends.initialize(world);
        // With the pinned mod gone, no backend is chosen, even though zeta is installed and named
        // by the config.
        assertFalse(TrackBackends.hasActiveBackend());
    }
}
