// Stand-in for Fabric API's IdentifiableResourceReloadListener. Holds only what Railways Untold calls.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** A reload listener with an id, as Fabric's resource loader takes them. */
public interface IdentifiableResourceReloadListener extends PreparableReloadListener {
    ResourceLocation getFabricId();
}
