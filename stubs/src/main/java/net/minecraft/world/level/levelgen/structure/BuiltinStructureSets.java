// Stand-in for Minecraft's BuiltinStructureSets: keys of the structure sets the stand-in world places. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructureSets {
    public static final ResourceKey<StructureSet> VILLAGES = ResourceKey.create(Registries.STRUCTURE_SET, new ResourceLocation("villages"));

    private BuiltinStructureSets() {}
}
