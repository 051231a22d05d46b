// Stand-in for Forge's IConfigSpec: the spec type Forge Config API Port registers. It holds only what
// Railways Untold's registration needs: loading the spec's values from its TOML file.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

/**
 * Forge's spec has no load; it is handed an already parsed config instead.
 */
public interface IConfigSpec<T extends IConfigSpec<T>> {

    /**
     * Reads the spec's values from the TOML file, writing the file with defaults first if it is
     * missing and rewriting it if a value had to be corrected.
     */
    void load(Path file);
}
