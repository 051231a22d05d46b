// Stand-in for Fabric Loader's FabricLoader. Holds only what Railways Untold (and its stand-in host) calls.
package net.fabricmc.loader.api;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;

/**
 * The loader: which mods are loaded and which physical side runs. The stand-in host sets both
 * explicitly. The hosts that are always in the stand-in's mods folder are loaded from the start;
 * optional integrations (Immersive Railroading {@code immersiverailroading}, Lost Cities
 * {@code lostcities}, Steam 'n' Rails {@code railways}) are loaded only when the host or a test calls
 * {@link #setModLoaded}. The side is the client by default, since the stand-in host runs client and
 * server in one process as single-player does.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = new LinkedHashSet<>(
            Set.of("minecraft", "java", "fabricloader", "fabric-api", "architectury", "forgeconfigapiport", "create"));
    private EnvType environmentType = EnvType.CLIENT;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isModLoaded(String modId) {
        return loadedMods.contains(modId);
    }

    /** Host side: puts a mod in the mods folder ({@code loaded}) or takes it out. */
    public synchronized void setModLoaded(String modId, boolean loaded) {
        if (loaded) {
            loadedMods.add(modId);
        } else {
            loadedMods.remove(modId);
        }
    }

    /** The game folder: the {@code fabric.gameDir} system property, else the working directory. */
    public java.nio.file.Path getGameDir() {
        return java.nio.file.Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    /** The config folder: "config" in the game folder. */
    public java.nio.file.Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

}
