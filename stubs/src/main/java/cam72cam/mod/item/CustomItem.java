// Stand-in for UMC's CustomItem. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.mod.item;

import net.minecraft.resources.ResourceLocation;

/** An item a UMC mod defines, known by its id. */
public class CustomItem {
    private final ResourceLocation id;

    public CustomItem(String modID, String name) {
        this.id = new ResourceLocation(modID, name);
    }

    public ResourceLocation getRegistryName() {
        return id;
    }
}
