package com.prilevik.railwaysuntold.worldgen.village;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Block positions that belong to placed stations (platform, railings, levers...). Other writers
 * (clearing, decking, supports) must leave them alone. Saved with {@link VillageTargetingSavedData}.
 */
public class StationBlockProtection {
    private static final String KEY = "ProtectedBlocks";

    private final LongOpenHashSet protectedBlocks = new LongOpenHashSet();

    public synchronized boolean isProtected(BlockPos pos) {
        return protectedBlocks.contains(pos.asLong());
    }

    public synchronized void protect(BlockPos pos) {
        protectedBlocks.add(pos.asLong());
    }

    public synchronized CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLongArray(KEY, protectedBlocks.toLongArray());
        return tag;
    }

    public synchronized void load(CompoundTag tag) {
        protectedBlocks.clear();
        for (long packed : tag.getLongArray(KEY)) {
            protectedBlocks.add(packed);
        }
    }
}
