// Stand-in for Forge's ModConfig (as used through Forge Config API Port): one registered config file of
// a mod. It holds only what Railways Untold calls (the COMMON type) and what registration needs.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {

    public enum Type {
        /**
         * Only COMMON here; Forge also has CLIENT and SERVER.
         */
        COMMON
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    /** The file, resolved against the config folder (an absolute file name is used as it is). */
    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }
}
