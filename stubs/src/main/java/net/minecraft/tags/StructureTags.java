// Stand-in for Minecraft's StructureTags (membership is bound where the structure registry is made). Holds only what Railways Untold calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = TagKey.create(Registries.STRUCTURE, new ResourceLocation("village"));

    private StructureTags() {}
}
