package com.prilevik.railwaysuntold.contraption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.worldgen.placement.placer.StartingTrainPlacer;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

/** The mod's starting train, placed on its starting track as the Track Generator does, for tests of trains. */
final class StartingTrain {
    final Train train;
    final CarriageContraptionEntity carriage;

    private StartingTrain(Train train) {
        this.train = train;
        // Only the first carriage is kept, and every helper below works on it.
        this.carriage = train.carriages.get(0).anyAvailableEntity();
    }

    /**
     * Loads chunks -3..2 in x and -2..1 in z before placing, so the track at (0, 90, 0) and the
     * train on it go into loaded chunks.
     */
    static StartingTrain place(ModTestHost.Session s) {
        for (int cx = -3; cx <= 2; cx++) {
            for (int cz = -2; cz <= 1; cz++) s.level.getChunk(cx, cz);
        }
        StartingTrainPlacer.placeInitialTrack(s.level, new BlockPos(0, 90, 0), Direction.EAST);
        // Exactly one train must exist after three ticks, because the train returned is simply the
        // first one in Create's map.
        s.tick(3);
        assertEquals(1, Create.RAILWAYS.trains.size(), "the starting train stands on the track");
        return new StartingTrain(Create.RAILWAYS.trains.values().iterator().next());
    }

    Map<BlockPos, StructureBlockInfo> blocks() {
        return carriage.getContraption().getBlocks();
    }

    /** The local position of the carriage's Train Controls. */
    BlockPos controls() {
        // Throws NoSuchElementException if the carriage holds no Train Controls.
        return blocks().values().stream().filter(info -> info.state().getBlock() instanceof ControlsBlock)
                .map(StructureBlockInfo::pos).findFirst().orElseThrow();
    }

    /** Puts a block into the carriage at a local position (as if it had been there when the train was assembled). */
    void put(BlockPos local, BlockState state) {
        // Writes straight into the contraption's block map, replacing whatever was at that
        // position, with no block entity data.
        blocks().put(local, new StructureBlockInfo(local, state, null));
    }
}
