// Stand-in for Lost Cities' ILostCityInformation API. Holds only what Railways Untold reaches (by reflection).
package mcjty.lostcities.api;

/** Lost Cities' view of one level: per-chunk city data and the height of each city level. */
public interface ILostCityInformation {
    ILostChunkInfo getChunkInfo(int chunkX, int chunkZ);

    /** The Y of the ground of a city at the given city level. */
    int getRealHeight(int level);
}
