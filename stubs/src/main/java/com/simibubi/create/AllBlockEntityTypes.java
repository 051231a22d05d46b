// Stand-in for Create's AllBlockEntityTypes: the block entity types of Create's track and station blocks.
// Holds only what Railways Untold calls.
package com.simibubi.create;

import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlockEntityTypes {
    public static final BlockEntityType<TrackBlockEntity> TRACK =
        BlockEntityType.Builder.of(TrackBlockEntity::new, AllBlocks.TRACK).build(null);
    public static final BlockEntityType<StationBlockEntity> TRACK_STATION =
        BlockEntityType.Builder.of(StationBlockEntity::new, AllBlocks.TRACK_STATION).build(null);

    private AllBlockEntityTypes() {}
}
