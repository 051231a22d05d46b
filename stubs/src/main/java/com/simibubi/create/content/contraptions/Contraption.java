// Stand-in for Create's Contraption: the blocks a moving structure carries, by local position. Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class Contraption {
    protected Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureBlockInfo> getBlocks() { return blocks; }
}
