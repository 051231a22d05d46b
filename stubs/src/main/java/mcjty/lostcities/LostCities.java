// Stand-in for the Lost Cities mod class. Holds only what Railways Untold reaches (by reflection).
package mcjty.lostcities;

/**
 * Lost Cities' mod class. Its API implementation is always set, as the real mod sets it when it is
 * constructed; whether Lost Cities generates a level is answered by {@link LostCitiesImp#getLostInfo},
 * which answers only while the loader has Lost Cities loaded ({@link #MODID}).
 */
public class LostCities {
    public static final String MODID = "lostcities";

    public static LostCitiesImp lostCitiesImp = new LostCitiesImp();
}
