// Stand-in for Forge's FMLPaths as Forge Config API Port provides it on Fabric: the config folder is
// Fabric Loader's. Holds only the config folder that the config stand-ins resolve file names against.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
