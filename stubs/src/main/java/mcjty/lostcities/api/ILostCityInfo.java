// Stand-in for Lost Cities' ILostCityInfo API. Holds only what Railways Untold reaches (by reflection).
package mcjty.lostcities.api;

/** One city, as seen from its centre chunk. */
public interface ILostCityInfo {
    /** The city's radius in blocks. */
    float getCityRadius();
}
