// Stand-in for Minecraft's StructureSet: structures sharing one placement grid. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {}
}
