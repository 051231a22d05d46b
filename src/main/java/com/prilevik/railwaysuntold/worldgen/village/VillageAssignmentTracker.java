package com.prilevik.railwaysuntold.worldgen.village;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Which head has claimed which village (one head per village, one village per head), and the
 * bearing each head set out on, so that new heads fan out instead of following each other.
 * Bearings are in degrees.
 */
public class VillageAssignmentTracker {

    /**
     * original marks a head that is not a branch. It decides which separation another head must
     * keep from it.
     */
    private record HeadAngle(double angle, boolean original) {}

    /**
     * headByVillage and villageByHead are inverses of each other, and only claim and unassignHead
     * change them, always both together. Insertion order fixes the order of saved claims.
     */
    private final Map<UUID, UUID> headByVillage = new LinkedHashMap<>();
    private final Map<UUID, UUID> villageByHead = new HashMap<>();
    private final Map<UUID, HeadAngle> headAngles = new LinkedHashMap<>();

    /**
     * First claim of a head: succeeds if the village is free and the head holds no other village
     * (or already holds this one).
     */
    public synchronized boolean assignVillage(UUID villageId, UUID headId) {
        UUID owner = headByVillage.get(villageId);
        if (owner != null) {
            // Asking again for the village the head already holds succeeds without any change.
            return owner.equals(headId);
        }
        if (villageByHead.containsKey(headId)) {
            return false;
        }
        claim(villageId, headId);
        return true;
    }

    /**
     * Moves a head's claim to another village: succeeds if that village is free (or already the
     * head's); the head's previous claim is released.
     */
    public synchronized boolean reassignVillage(UUID villageId, UUID headId) {
        UUID owner = headByVillage.get(villageId);
        if (owner != null && !owner.equals(headId)) {
            return false;
        }
        // The old claim is released first so the head ends with exactly one village. Re-claiming
        // its own village moves that claim to the end of the claim order.
        unassignHead(headId);
        claim(villageId, headId);
        return true;
    }

    private void claim(UUID villageId, UUID headId) {
        headByVillage.put(villageId, headId);
        villageByHead.put(headId, villageId);
    }

    public synchronized void unassignHead(UUID headId) {
        UUID village = villageByHead.remove(headId);
        if (village != null) {
            headByVillage.remove(village);
        }
    }

    public synchronized boolean isVillageAssigned(UUID villageId) {
        return headByVillage.containsKey(villageId);
    }

    public synchronized boolean isAssignedTo(UUID villageId, UUID headId) {
        return headId != null && headId.equals(headByVillage.get(villageId));
    }

    public synchronized void registerHeadAngle(UUID headId, double angle, boolean isOriginalHead) {
        // Stored in [0, 360). A later call for the same head replaces its bearing.
        headAngles.put(headId, new HeadAngle(normalize(angle), isOriginalHead));
    }

    /** True if another head's bearing is within {@code minSeparation} degrees of {@code angle}. */
    public synchronized boolean isAngleTooClose(double angle, UUID excludeHeadId, double minSeparation) {
        for (Map.Entry<UUID, HeadAngle> entry : headAngles.entrySet()) {
            // A null excludeHeadId excludes nobody.
            if (!entry.getKey().equals(excludeHeadId) && separation(angle, entry.getValue().angle()) < minSeparation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like {@link #isAngleTooClose(double, UUID, double)}, but original heads keep
     * {@code originalSeparation} from each other, while a branch keeps {@code branchSeparation} from
     * every head and every head keeps it from branches.
     */
    public synchronized boolean isAngleTooClose(double angle, UUID excludeHeadId, double originalSeparation,
                                                double branchSeparation, boolean isBranch) {
        for (Map.Entry<UUID, HeadAngle> entry : headAngles.entrySet()) {
            if (entry.getKey().equals(excludeHeadId)) {
                continue;
            }
            // originalSeparation applies only when a non-branch head is checked against an
            // original head; every other pairing uses branchSeparation.
            double required = (!isBranch && entry.getValue().original()) ? originalSeparation : branchSeparation;
            if (separation(angle, entry.getValue().angle()) < required) {
                return true;
            }
        }
        return false;
    }

    private static double normalize(double angle) {
        // Java's % keeps the sign, so -90 % 360 is -90, which is shifted to 270; 725 gives 5.
        double a = angle % 360.0;
        return a < 0 ? a + 360.0 : a;
    }

    private static double separation(double a, double b) {
        double diff = Math.abs(normalize(a) - normalize(b));
        // This is the shortest way round the circle: 350 and 10 are 20 apart, not 340.
        return Math.min(diff, 360.0 - diff);
    }

    synchronized CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag claims = new ListTag();
        headByVillage.forEach((village, head) -> {
            CompoundTag claim = new CompoundTag();
            claim.putUUID("Village", village);
            claim.putUUID("Head", head);
            claims.add(claim);
        });
        tag.put("Claims", claims);
        ListTag angles = new ListTag();
        headAngles.forEach((head, angle) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Head", head);
            entry.putDouble("Angle", angle.angle());
            entry.putBoolean("Original", angle.original());
            angles.add(entry);
        });
        tag.put("Angles", angles);
        return tag;
    }

    synchronized void load(CompoundTag tag) {
        // A load replaces all state; nothing held before it survives.
        headByVillage.clear();
        villageByHead.clear();
        headAngles.clear();
        ListTag claims = tag.getList("Claims", Tag.TAG_COMPOUND);
        for (int i = 0; i < claims.size(); i++) {
            CompoundTag claim = claims.getCompound(i);
            // Both maps are rebuilt through claim, so villageByHead needs no saved list of its
            // own.
            claim(claim.getUUID("Village"), claim.getUUID("Head"));
        }
        ListTag angles = tag.getList("Angles", Tag.TAG_COMPOUND);
        for (int i = 0; i < angles.size(); i++) {
            CompoundTag entry = angles.getCompound(i);
            headAngles.put(entry.getUUID("Head"), new HeadAngle(entry.getDouble("Angle"), entry.getBoolean("Original")));
        }
    }
}
