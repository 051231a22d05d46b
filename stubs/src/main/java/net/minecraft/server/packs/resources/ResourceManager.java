// Stand-in for Minecraft's ResourceManager: finds pack files by id (data/<namespace>/<path>). Holds only what Railways Untold calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** The files under data/<namespace>/<path>/ (any depth) whose ids pass the filter, by id, in id order. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

}
