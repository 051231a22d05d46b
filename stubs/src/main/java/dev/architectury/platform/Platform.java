// Stand-in for Architectury's Platform. Holds only what Railways Untold calls.
package dev.architectury.platform;

import dev.architectury.utils.Env;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The platform the mod runs on. On Fabric it answers from the loader, so a host or a test turns a
 * mod "present" with {@code FabricLoader.getInstance().setModLoaded(modId, true)}.
 */
public final class Platform {
    private Platform() {}

    public static boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    public static Env getEnvironment() {
        return Env.fromPlatform(FabricLoader.getInstance().getEnvironmentType());
    }
}
