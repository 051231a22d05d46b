package com.prilevik.railwaysuntold.worldgen.village;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.network.NetworkGraphSavedData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

/**
 * Villages that have been attempted, with the reason. A village is attempted at most once: once it
 * has a station or turned out unusable no head targets it again.
 *
 * <p>The network graph ({@link NetworkGraphSavedData}) records attempts on its village nodes too.
 * When linked to it, every attempt marked here is written to the graph as well, and a village the
 * graph records as attempted reads as attempted here, so the two stores agree.
 */
public class AttemptedVillageTracker {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Why a village was attempted. The names are part of the save format. */
    public enum AttemptReason {
        TOO_CLOSE_TO_SPAWN,
        DOES_NOT_EXIST,
        NO_VALID_APPROACH,
        STATION_PLACED
    }

    private final Map<UUID, AttemptReason> attempted = new LinkedHashMap<>();
    @Nullable
    private Supplier<NetworkGraphSavedData> graph;

    /** Links this tracker to the level's network graph. */
    void linkGraph(@Nullable Supplier<NetworkGraphSavedData> graph) {
        this.graph = graph;
    }

    /** Records the attempt, replacing any earlier reason. */
    public synchronized void markVillageAttempted(UUID villageId, AttemptReason reason) {
        if (villageId == null || reason == null) {
            return;
        }
        attempted.put(villageId, reason);
        if (graph != null) {
            graph.get().markAttempted(villageId, reason);
        }
        LOGGER.debug("[VILLAGE-ATTEMPT] Village {} marked attempted: {}", villageId, reason);
    }

    /**
     * Records the attempt only if the village has none yet.
     *
     * @return true if this call marked it (the caller owns the village), false if it was already attempted
     */
    public synchronized boolean tryMarkVillageAttempted(UUID villageId, AttemptReason reason) {
        if (villageId == null || isVillageAttempted(villageId)) {
            return false;
        }
        markVillageAttempted(villageId, reason);
        return true;
    }

    public synchronized boolean isVillageAttempted(UUID villageId) {
        if (villageId == null) {
            return false;
        }
        return attempted.containsKey(villageId) || (graph != null && graph.get().isVillageAttempted(villageId));
    }

    /** The attempts recorded in this tracker. */
    public synchronized Map<UUID, AttemptReason> getAttemptedVillages() {
        return Map.copyOf(attempted);
    }

    synchronized ListTag save() {
        ListTag list = new ListTag();
        attempted.forEach((id, reason) -> {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("VillageId", id);
            tag.putString("Reason", reason.name());
            list.add(tag);
        });
        return list;
    }

    synchronized void load(ListTag list) {
        attempted.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            if (!tag.contains("VillageId") || !tag.contains("Reason", Tag.TAG_STRING)) {
                continue;
            }
            try {
                attempted.put(tag.getUUID("VillageId"), AttemptReason.valueOf(tag.getString("Reason")));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("[VILLAGE-ATTEMPT] Skipping unknown attempt reason '{}'", tag.getString("Reason"));
            }
        }
    }
}
