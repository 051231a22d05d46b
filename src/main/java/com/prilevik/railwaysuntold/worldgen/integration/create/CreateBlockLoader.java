package com.prilevik.railwaysuntold.worldgen.integration.create;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Loads Create mod blocks directly from Minecraft's block registry.
 *
 * <p>Create's blocks are registered under the "create" namespace with the block type names
 * that match their registration names (e.g., "tracks", "girder", "track_fake").
 */
public class CreateBlockLoader {

    /**
     * Load a Create block by its Create registry name.
     *
     * <p>Create's blocks are registered under the "create" namespace, so callers simply pass
     * the bare block type name (e.g. "tracks", "girder", "track_fake").
     *
     * @param createBlockId the bare Create block id
     * @return the block registered under that id
     */
    public static Block loadBlock(String createBlockId) {
        return loadCreateBlock(createBlockId);
    }

    /**
     * Load a Create mod block by prefixing with "create:".
     *
     * @param createBlockId block name without mod prefix (e.g., "tracks", "girder")
     * @return the block registered under that id
     */
    private static Block loadCreateBlock(String createBlockId) {
        // Create registers its blocks under the "create" namespace, so only the bare name is
        // passed in. ResourceLocation.parse throws if the combined id contains characters that are
        // not allowed.
        ResourceLocation blockLocation = ResourceLocation.parse("create:" + createBlockId);
        // The block registry is a defaulted registry, so an id that Create never registered gives
        // back its default block (air), not null.
        return BuiltInRegistries.BLOCK.get(blockLocation);
    }

    /**
     * Static-only helper; never instantiated.
     */
    private CreateBlockLoader() {}
}
