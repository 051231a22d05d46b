package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.prilevik.railwaysuntold.worldgen.head.HeadSaveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Saved placement state of a level: whether the network was started, its initial direction, the
 * next head number and every head (as {@link HeadSaveData}). The root is the one
 * {@link LegacySaveUpgrader} writes ({@code dataVersion}, {@code initiated},
 * {@code initialTrackDirection}, {@code nextHeadNumber}, {@code heads}); loading runs the upgrader
 * first so saves from before the codec format still load. The targets of Track Location Connector
 * heads, which {@link HeadSaveData} has no field for, are kept beside the heads ({@code customTargets}), and so
 * are the heads whose companion track runs beside them ({@code companionRunning}).
 */
public class TrackPlacementSavedData extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String DATA_NAME = "railwaysuntold_track_placement";

    private boolean initiated;
    @Nullable private Direction initialTrackDirection;
    private int nextHeadNumber = 1;
    private final List<HeadSaveData> heads = new ArrayList<>();
    private final Map<UUID, BlockPos> customTargets = new LinkedHashMap<>();
    private final Set<UUID> companionRunning = new LinkedHashSet<>();

    public static TrackPlacementSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            TrackPlacementSavedData::load, TrackPlacementSavedData::new, DATA_NAME);
    }

    /** Reads a root (legacy or current). */
    public static TrackPlacementSavedData load(CompoundTag root) {
        CompoundTag tag = LegacySaveUpgrader.upgradeIfNeeded(root);
        TrackPlacementSavedData data = new TrackPlacementSavedData();
        data.initiated = tag.getBoolean("initiated");
        if (tag.contains("initialTrackDirection")) {
            data.initialTrackDirection = Direction.from3DDataValue(tag.getInt("initialTrackDirection"));
        }
        data.nextHeadNumber = tag.contains("nextHeadNumber") ? tag.getInt("nextHeadNumber") : 1;
        ListTag list = tag.getList("heads", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            DataResult<HeadSaveData> result = HeadSaveData.CODEC.parse(NbtOps.INSTANCE, list.getCompound(i));
            final int index = i;
            result.resultOrPartial(error -> LOGGER.error("[TRACK-SAVE] Dropping unreadable head #{}: {}", index, error))
                .ifPresent(data.heads::add);
        }
        ListTag targets = tag.getList("customTargets", Tag.TAG_COMPOUND);
        for (int i = 0; i < targets.size(); i++) {
            CompoundTag entry = targets.getCompound(i);
            int[] pos = entry.getIntArray("target");
            if (entry.hasUUID("headId") && pos.length == 3) {
                data.customTargets.put(entry.getUUID("headId"), new BlockPos(pos[0], pos[1], pos[2]));
            }
        }
        ListTag running = tag.getList("companionRunning", Tag.TAG_COMPOUND);
        for (int i = 0; i < running.size(); i++) {
            CompoundTag entry = running.getCompound(i);
            if (entry.hasUUID("headId")) data.companionRunning.add(entry.getUUID("headId"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        tag.putInt(LegacySaveUpgrader.DATA_VERSION_KEY, LegacySaveUpgrader.DATA_VERSION);
        tag.putBoolean("initiated", initiated);
        if (initialTrackDirection != null) {
            tag.putInt("initialTrackDirection", initialTrackDirection.get3DDataValue());
        }
        tag.putInt("nextHeadNumber", nextHeadNumber);
        ListTag list = new ListTag();
        for (HeadSaveData head : heads) {
            HeadSaveData.CODEC.encodeStart(NbtOps.INSTANCE, head)
                .resultOrPartial(error -> LOGGER.error("[TRACK-SAVE] Could not save head {}: {}",
                    head.core().headNumber(), error))
                .ifPresent(list::add);
        }
        tag.put("heads", list);
        ListTag targets = new ListTag();
        customTargets.forEach((headId, target) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("headId", headId);
            entry.putIntArray("target", new int[] {target.getX(), target.getY(), target.getZ()});
            targets.add(entry);
        });
        tag.put("customTargets", targets);
        ListTag running = new ListTag();
        companionRunning.forEach(headId -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("headId", headId);
            running.add(entry);
        });
        tag.put("companionRunning", running);
        return tag;
    }

    public boolean isInitiated() {
        return initiated;
    }

    /** The network was started going {@code direction}. */
    public void markInitiated(Direction direction) {
        this.initiated = true;
        this.initialTrackDirection = direction;
        setDirty();
    }

    @Nullable
    public Direction getInitialTrackDirection() {
        return initialTrackDirection;
    }

    public int getNextHeadNumber() {
        return nextHeadNumber;
    }

    public List<HeadSaveData> getHeads() {
        return List.copyOf(heads);
    }

    /** Replaces the saved heads and head counter (the head manager's whole state). */
    public void setHeads(List<HeadSaveData> newHeads, int nextHeadNumber) {
        heads.clear();
        heads.addAll(newHeads);
        this.nextHeadNumber = nextHeadNumber;
        setDirty();
    }

    /** The custom target of the head, or null when it has none. */
    @Nullable
    public BlockPos getCustomTarget(UUID headId) {
        return customTargets.get(headId);
    }

    /** Replaces the saved custom targets (head id to target) of the heads that have one. */
    public void setCustomTargets(Map<UUID, BlockPos> targets) {
        customTargets.clear();
        customTargets.putAll(targets);
        setDirty();
    }

    /** The heads whose companion track is running beside them. */
    public Set<UUID> getCompanionRunning() {
        return Set.copyOf(companionRunning);
    }

    /** Replaces the saved heads whose companion track is running beside them. */
    public void setCompanionRunning(Set<UUID> heads) {
        companionRunning.clear();
        companionRunning.addAll(heads);
        setDirty();
    }
}
