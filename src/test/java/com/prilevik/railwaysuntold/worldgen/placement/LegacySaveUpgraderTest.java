/*
 * Checks LegacySaveUpgrader.upgradeIfNeeded on hand-built NBT roots. A root with no version key
 * has its flat legacy head keys rewritten into the grouped layout and is stamped with
 * DATA_VERSION. A root that already carries the version key comes back as the very same object.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

class LegacySaveUpgraderTest {

    @Test
    void legacyHeadKeysAreMappedToTheCurrentLayout() {
        UUID child = UUID.randomUUID();
        // The legacy head keeps positions as separate posX/posY/posZ ints or packed longs, and the
        // upgrade turns both into three-int arrays.
        CompoundTag old = new CompoundTag();
        old.putInt("headNumber", 3);
        old.putInt("posX", 10);
        old.putInt("posY", 64);
        old.putInt("posZ", -20);
        old.putInt("direction", 5);
        old.putInt("lastCurveDirection1", 1);
        old.putInt("lastCurveDirection2", -1);
        old.putInt("childBranchCount", 1);
        old.putUUID("childBranch_0", child);
        old.putLong("branchOriginPos", new BlockPos(1, 2, 3).asLong());
        old.putInt("targetVillageCenterX", 100);
        old.putInt("targetVillageCenterY", 70);
        old.putInt("targetVillageCenterZ", 200);
        // Only the first four ints are checked below: 5, 6 and 7 become arrivalPos and 2 becomes
        // arrivalDir.
        old.putIntArray("locked_station_plan", new int[] {5, 6, 7, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        old.putBoolean("runwayConfirmed", true);
        old.putLong("runwayStationPos", new BlockPos(8, 65, 9).asLong());
        old.putInt("runwayTrackDir", 2);
        old.putLong("runwayTrackStart", new BlockPos(0, 65, 9).asLong());
        old.putLong("runwayTrackEnd", new BlockPos(16, 65, 9).asLong());
        ListTag heads = new ListTag();
        heads.add(old);
        CompoundTag root = new CompoundTag();
        // The root has no version key, no nextHeadNumber and no initialTrackDirection, so the
        // upgrade path runs.
        root.putBoolean("initiated", true);
        root.put("heads", heads);

        CompoundTag upgraded = LegacySaveUpgrader.upgradeIfNeeded(root);
        assertEquals(LegacySaveUpgrader.DATA_VERSION, upgraded.getInt(LegacySaveUpgrader.DATA_VERSION_KEY));
        assertTrue(upgraded.getBoolean("initiated"));
        // The legacy root has no nextHeadNumber, and the upgraded value is 1 even though the only
        // head has headNumber 3.
        assertEquals(1, upgraded.getInt("nextHeadNumber"));
        assertFalse(upgraded.contains("initialTrackDirection"));

        // 10 and 11 are the NBT type ids for compound and int-array list elements.
        CompoundTag head = upgraded.getList("heads", 10).getCompound(0);
        assertArrayEquals(new int[] {10, 64, -20}, head.getIntArray("pos"));
        assertEquals(5, head.getInt("dir"));
        assertEquals(5, head.getInt("initialDir"), "initial direction falls back to the current one");
        assertEquals(1, head.getInt("prevCurveDir"));
        assertEquals(-1, head.getInt("priorCurveDir"));
        assertEquals(1, head.getList("childBranchIds", 11).size());
        assertArrayEquals(new int[] {1, 2, 3}, head.getIntArray("branchOriginPos"));
        assertArrayEquals(new int[] {100, 70, 200}, head.getIntArray("targetVillageCenter"));
        assertArrayEquals(new int[] {5, 6, 7}, head.getCompound("lockedStationPlan").getIntArray("arrivalPos"));
        assertEquals(2, head.getCompound("lockedStationPlan").getInt("arrivalDir"));
        // The runway keys are grouped under runwayZone, and runwayTrackEnd's packed long for (16,
        // 65, 9) unpacks to trackEnd.
        assertArrayEquals(new int[] {16, 65, 9}, head.getCompound("runwayZone").getIntArray("trackEnd"));
        assertFalse(head.contains("layoutBounds"));
    }

    @Test
    void aVersionedRootIsLeftAsItIs() {
        CompoundTag root = new CompoundTag();
        root.putInt(LegacySaveUpgrader.DATA_VERSION_KEY, 1);
        root.putInt("nextHeadNumber", 7);
        // assertSame shows that a versioned root is returned as the same instance, not rewritten.
        assertSame(root, LegacySaveUpgrader.upgradeIfNeeded(root));
    }
}
