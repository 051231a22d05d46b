// Stand-in for Forge Config API Port's ForgeConfigRegistry (v2 API): registering a spec creates its
// ModConfig and loads the TOML file at once, as the port does on Fabric. Holds only what Railways Untold calls.
package fuzs.forgeconfigapiport.api.config.v2;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public interface ForgeConfigRegistry {

    ForgeConfigRegistry INSTANCE = (modId, type, spec, fileName) -> {
        ModConfig config = new ModConfig(type, spec, modId, fileName);
        spec.load(config.getFullPath());
        return config;
    };

    ModConfig register(String modId, ModConfig.Type type, IConfigSpec<?> spec, String fileName);
}
