// Stand-in for Lost Cities' ILostChunkInfo API. Holds only what Railways Untold reaches (by reflection).
package mcjty.lostcities.api;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** What Lost Cities generates in one chunk. */
public interface ILostChunkInfo {
    boolean isCity();

    /** The building in this chunk, or null for a street (or a chunk outside any city). */
    @Nullable
    ResourceLocation getBuildingType();

    int getNumFloors();

    int getCityLevel();

    /** The city whose centre is this chunk, or null for any other chunk. */
    @Nullable
    ILostCityInfo getCityInfo();
}
