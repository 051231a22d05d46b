/*
 * Holds the safety zones of one level as a list kept in that level's saved-data storage, read from
 * and written to a "zones" list of compounds. get either loads the stored instance or creates an
 * empty one. add, remove and toggle mark the data dirty when they change something, so the change
 * is written on the next save. Lookups scan in insertion order, so where zones overlap, the one
 * added first is returned.
 */
package com.prilevik.railwaysuntold.safetyzone.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/**
 * Persistent data storage for safety zones.
 */
public class SafetyZoneSavedData extends SavedData {
    /**
     * Key under which the level's data storage keeps this data; changing it makes existing worlds
     * load with no zones.
     */
    private static final String DATA_NAME = "railwaysuntold_safety_zones";

    private final List<SafetyZone> zones = new ArrayList<>();

    public SafetyZoneSavedData() {
        super();
    }

    /**
     * Load path used by get; a tag without a "zones" list yields an empty zone list.
     */
    private SafetyZoneSavedData(CompoundTag tag) {
        if (tag.contains("zones", Tag.TAG_LIST)) {
            ListTag zonesListTag = tag.getList("zones", Tag.TAG_COMPOUND);
            for (int i = 0; i < zonesListTag.size(); i++) {
                CompoundTag zoneTag = zonesListTag.getCompound(i);
                SafetyZone zone = SafetyZone.fromNbt(zoneTag);
                zones.add(zone);
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag zonesListTag = new ListTag();
        for (SafetyZone zone : zones) {
            zonesListTag.add(zone.toNbt());
        }
        tag.put("zones", zonesListTag);
        return tag;
    }

    /**
     * computeIfAbsent gets the loading constructor (from a CompoundTag) and the no-argument one.
     * Storage is per level, so each dimension has its own zones.
     */
    public static SafetyZoneSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                SafetyZoneSavedData::new,
                SafetyZoneSavedData::new,
                DATA_NAME
        );
    }

    /**
     * New zones always start visible and get a random UUID; names and overlaps are not checked, so
     * duplicates are accepted.
     */
    public UUID addZone(String name, BlockPos corner1, BlockPos corner2) {
        UUID zoneId = UUID.randomUUID();
        SafetyZone zone = new SafetyZone(zoneId, name, corner1, corner2, true);
        zones.add(zone);
        setDirty();
        return zoneId;
    }

    /**
     * removeIf drops every zone with this id; when none match, it returns false without marking
     * the data dirty.
     */
    public boolean removeZone(UUID zoneId) {
        boolean removed = zones.removeIf(zone -> zone.getZoneId().equals(zoneId));
        if (removed) {
            setDirty();
        }
        return removed;
    }

    @Nullable
    public Boolean toggleZoneVisibility(UUID zoneId) {
        for (SafetyZone zone : zones) {
            if (zone.getZoneId().equals(zoneId)) {
                zone.setVisible(!zone.isVisible());
                setDirty();
                return zone.isVisible();
            }
        }
        return null;
    }

    @Nullable
    public SafetyZone getZoneAt(BlockPos pos) {
        for (SafetyZone zone : zones) {
            if (SafetyZone.containsPosition(pos, zone.getMinCorner(), zone.getMaxCorner())) {
                return zone;
            }
        }
        return null;
    }

    public boolean isPositionInSafetyZone(BlockPos pos) {
        return getZoneAt(pos) != null;
    }

    /**
     * Shallow copy: callers can't change the list, but the zone objects are the stored ones, so
     * setVisible on them skips setDirty.
     */
    public List<SafetyZone> getAllZones() {
        return new ArrayList<>(zones);
    }
}
