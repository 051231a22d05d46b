package com.prilevik.railwaysuntold.worldgen.village.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A legacy network edge between two village centers, stored by position. The network graph keeps
 * its links as {@code network.RailLink} by village id and imports these once.
 */
public record StructureConnection(BlockPos from, BlockPos to) {

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("From", from.asLong());
        tag.putLong("To", to.asLong());
        return tag;
    }

    public static StructureConnection load(CompoundTag tag) {
        return new StructureConnection(BlockPos.of(tag.getLong("From")), BlockPos.of(tag.getLong("To")));
    }
}
