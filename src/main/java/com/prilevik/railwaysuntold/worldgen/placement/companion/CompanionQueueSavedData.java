package com.prilevik.railwaysuntold.worldgen.placement.companion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent double-track companion segment queue.
 *
 * <p>Companion segments are executed off the primary track's hot path, so the
 * world can be saved while companions are still pending. The single entry
 * point for writes is {@link #replaceAll}, which replaces the stored list with
 * the complete pending set.
 */
public class CompanionQueueSavedData extends SavedData {

    private static final String DATA_NAME = "railwaysuntold_companion_queue";
    private static final String PENDING = "Pending";

    /**
     * Every access in this class synchronizes on the list itself. load fills a fresh instance
     * before it is published.
     */
    private final List<CompanionSegmentSpec.Pending> pending = new ArrayList<>();

    public static CompanionQueueSavedData get(ServerLevel level) {
        // Returns the level's existing instance, loading it from disk or creating an empty one on
        // first use.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CompanionQueueSavedData::new, CompanionQueueSavedData::load),
                DATA_NAME
        );
    }

    /** Replaces the stored queue with the given live contents. */
    public void replaceAll(List<CompanionSegmentSpec.Pending> entries) {
        synchronized (pending) {
            pending.clear();
            pending.addAll(entries);
        }
        // Marks the data for the next world save. It is called outside the lock because it does
        // not touch the list.
        setDirty();
    }

    public List<CompanionSegmentSpec.Pending> getPending() {
        synchronized (pending) {
            // The snapshot means callers can iterate without holding the lock and cannot change
            // the stored queue.
            return List.copyOf(pending);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        synchronized (pending) {
            for (CompanionSegmentSpec.Pending entry : pending) {
                list.add(entry.toNbt());
            }
        }
        tag.put(PENDING, list);
        return tag;
    }

    public static CompanionQueueSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CompanionQueueSavedData data = new CompanionQueueSavedData();
        // A missing or wrongly typed list leaves the queue empty.
        if (tag.contains(PENDING, Tag.TAG_LIST)) {
            ListTag list = tag.getList(PENDING, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompanionSegmentSpec.Pending entry =
                        CompanionSegmentSpec.Pending.fromNbt(list.getCompound(i));
                // Entries whose spec cannot be read back are dropped silently rather than failing
                // the whole load.
                if (entry != null) {
                    data.pending.add(entry);
                }
            }
        }
        return data;
    }
}
