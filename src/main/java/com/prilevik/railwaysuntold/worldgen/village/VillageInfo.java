package com.prilevik.railwaysuntold.worldgen.village;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A located village (or Lost Cities city): its center, type and the structure-set grid cell it
 * belongs to. The id is derived from the structure set and the grid cell (center chunk divided by
 * the set's spacing), so the same village gets the same id however and whenever it is found.
 */
public class VillageInfo {
    public final UUID villageId;
    public final BlockPos center;
    public final String villageType;
    public final int spacing;
    public final String structureSet;

    public VillageInfo(BlockPos center, String villageType, int spacing, String structureSet) {
        this.center = center;
        this.villageType = villageType;
        this.spacing = Math.max(1, spacing);
        this.structureSet = structureSet;
        this.villageId = idFor(structureSet, this.spacing, center);
    }

    /** The id a village of this structure set centered at {@code center} has. */
    public static UUID idFor(String structureSet, int spacing, BlockPos center) {
        int cellX = Math.floorDiv(center.getX() >> 4, Math.max(1, spacing));
        int cellZ = Math.floorDiv(center.getZ() >> 4, Math.max(1, spacing));
        String key = structureSet + ":" + cellX + "," + cellZ;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "VillageInfo[" + villageType + " at " + center.toShortString() + ", id=" + villageId + "]";
    }
}
