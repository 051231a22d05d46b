// Stand-in for Minecraft's BuiltinStructures: keys of the structures the stand-in world places. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructures {
    public static final ResourceKey<Structure> VILLAGE_PLAINS = ResourceKey.create(Registries.STRUCTURE, new ResourceLocation("village_plains"));

    private BuiltinStructures() {}
}
