// Stand-in for Create's SeatBlock: a seat players sit on; on a carriage next to controls it is a conductor seat.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SeatBlock extends Block {
    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
