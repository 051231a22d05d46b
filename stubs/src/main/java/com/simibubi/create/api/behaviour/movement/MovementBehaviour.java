// Stand-in for Create's MovementBehaviour: what a block does while it moves as part of a contraption.
// Holds only what Railways Untold calls.
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.level.block.Block;

public interface MovementBehaviour {
    /** The movement behaviour of each block that has one. */
    SimpleRegistry<Block, MovementBehaviour> REGISTRY = SimpleRegistry.create();
}
