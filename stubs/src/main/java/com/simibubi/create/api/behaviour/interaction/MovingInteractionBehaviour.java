// Stand-in for Create's MovingInteractionBehaviour: what happens when a player uses a block on a moving contraption.
// Holds only what Railways Untold calls.
package com.simibubi.create.api.behaviour.interaction;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class MovingInteractionBehaviour {
    /** The interaction behaviour of each block that has one. */
    public static final SimpleRegistry<Block, MovingInteractionBehaviour> REGISTRY = SimpleRegistry.create();

    protected void setContraptionBlockData(AbstractContraptionEntity entity, BlockPos localPos, StructureBlockInfo info) {
        entity.getContraption().getBlocks().put(localPos, info);
    }

    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand, BlockPos localPos,
            AbstractContraptionEntity contraptionEntity) {
        return true;
    }
}
