// Stand-in for Lost Cities' ILostCities API. Holds only what Railways Untold reaches (by reflection).
package mcjty.lostcities.api;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

/** Entry point of the Lost Cities API. */
public interface ILostCities {
    /** The Lost Cities information for a level, or null when Lost Cities does not generate that level. */
    @Nullable
    ILostCityInformation getLostInfo(Level level);
}
