// Stand-in for Create's StandardBogeyBlock: the small and large bogeys. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.bogey;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class StandardBogeyBlock extends AbstractBogeyBlock<BlockEntity> {
    private final boolean large;

    public StandardBogeyBlock(BlockBehaviour.Properties properties, boolean large) {
        super(properties);
        this.large = large;
    }

    @Override
    public double getWheelPointSpacing() { return large ? 4 : 2; }

}
