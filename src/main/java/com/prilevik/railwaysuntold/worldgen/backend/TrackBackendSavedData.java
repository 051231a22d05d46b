/*
 * Keeps one optional backend id per world in the level's saved data. get loads or creates the
 * record, and pin updates it and marks it dirty so the change is written on the next save.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/** Persists the track backend pinned for one world. */
public class TrackBackendSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "railwaysuntold_track_backend";
    private static final String BACKEND_KEY = "backendId";

    @Nullable
    private String backendId;

    private TrackBackendSavedData() {}

    private TrackBackendSavedData(CompoundTag tag, HolderLookup.Provider provider) {
        // When the key is missing, backendId stays null, meaning no backend has been pinned yet.
        if (tag.contains(BACKEND_KEY)) {
            backendId = tag.getString(BACKEND_KEY);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // A null id writes nothing, so an unpinned world loads back as unpinned.
        if (backendId != null) {
            tag.putString(BACKEND_KEY, backendId);
        }
        return tag;
    }

    public static TrackBackendSavedData get(ServerLevel level) {
        // computeIfAbsent returns the cached instance for DATA_NAME. Otherwise it loads one with
        // the tag constructor, or builds an empty one with the no-argument constructor.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TrackBackendSavedData::new,
                        (tag, provider) -> new TrackBackendSavedData(tag, provider)),
                DATA_NAME
        );
    }

    @Nullable
    public String pinnedBackendId() {
        return backendId;
    }

    public void pin(String id) {
        // Pinning the same id again returns early, with no log line and no dirty mark. The id must
        // not be null, or equals throws.
        if (id.equals(backendId)) return;
        if (backendId != null) {
            LOGGER.warn("[TRACK-BACKEND] Re-pinning world track backend from '{}' to '{}'", backendId, id);
        } else {
            LOGGER.info("[TRACK-BACKEND] Pinning world track backend: {}", id);
        }
        backendId = id;
        setDirty();
    }
}
