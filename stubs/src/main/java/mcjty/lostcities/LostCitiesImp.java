// Stand-in for Lost Cities' API implementation. Holds only what Railways Untold reaches (by reflection).
package mcjty.lostcities;

import java.util.Random;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.api.ILostCities;
import mcjty.lostcities.api.ILostCityInfo;
import mcjty.lostcities.api.ILostCityInformation;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Lost Cities generates the Overworld (its default profile) while the loader has the mod loaded.
 * Cities are laid out from the world seed with Lost Cities' default profile numbers: a chunk is a
 * city centre with chance {@link #CITY_CHANCE}, its city reaches a radius of
 * {@link #CITY_MIN_RADIUS}..{@link #CITY_MAX_RADIUS} blocks and sits at one city level; a chunk is
 * in a city where the centres around it weigh more than {@link #CITY_THRESHOLD}; inside a city a
 * chunk holds a building with chance {@link #BUILDING_CHANCE}, otherwise a street.
 */
public class LostCitiesImp implements ILostCities {
    static final float CITY_CHANCE = 0.02f;
    static final int CITY_MIN_RADIUS = 50;
    static final int CITY_MAX_RADIUS = 128;
    static final float CITY_THRESHOLD = 0.2f;
    static final float BUILDING_CHANCE = 0.3f;
    static final int BUILDING_MAX_FLOORS = 6;
    static final int CITY_LEVELS = 3;
    static final int GROUND_LEVEL = 71;
    static final int FLOOR_HEIGHT = 6;
    static final ResourceLocation BUILDING = new ResourceLocation(LostCities.MODID, "building");

    @Override
    @Nullable
    public ILostCityInformation getLostInfo(Level level) {
        if (!FabricLoader.getInstance().isModLoaded(LostCities.MODID)) {
            return null;
        }
        if (!(level instanceof ServerLevel serverLevel) || !Level.OVERWORLD.equals(serverLevel.dimension())) {
            return null;
        }
        return new Information(serverLevel.getSeed());
    }

    /** The city layout of one seed. */
    private static final class Information implements ILostCityInformation {
        private static final int REACH_CHUNKS = (CITY_MAX_RADIUS + 15) >> 4;
        private final long seed;

        Information(long seed) {
            this.seed = seed;
        }

        private Random chunkRandom(int chunkX, int chunkZ, long salt) {
            return new Random(seed + chunkX * 341873128712L + chunkZ * 132897987541L + salt);
        }

        /** The city centred on this chunk, or null when the chunk is no city centre. */
        @Nullable
        private City cityAt(int chunkX, int chunkZ) {
            Random random = chunkRandom(chunkX, chunkZ, 0);
            if (random.nextFloat() >= CITY_CHANCE) {
                return null;
            }
            float radius = CITY_MIN_RADIUS + random.nextInt(CITY_MAX_RADIUS - CITY_MIN_RADIUS + 1);
            return new City(chunkX, chunkZ, radius, random.nextInt(CITY_LEVELS));
        }

        @Override
        public ILostChunkInfo getChunkInfo(int chunkX, int chunkZ) {
            // Every city centre within reach adds (radius - distance) / radius; the chunk is city
            // when the sum passes the threshold, and belongs to the centre adding the most.
            City owner = null;
            double ownerShare = 0;
            double factor = 0;
            for (int dx = -REACH_CHUNKS; dx <= REACH_CHUNKS; dx++) {
                for (int dz = -REACH_CHUNKS; dz <= REACH_CHUNKS; dz++) {
                    City city = cityAt(chunkX + dx, chunkZ + dz);
                    if (city == null) continue;
                    double distance = Math.sqrt(dx * dx + dz * dz) * 16;
                    if (distance >= city.radius) continue;
                    double share = (city.radius - distance) / city.radius;
                    factor += share;
                    if (share > ownerShare) {
                        owner = city;
                        ownerShare = share;
                    }
                }
            }
            if (factor <= CITY_THRESHOLD) {
                owner = null;
            }
            if (owner == null) {
                return new ChunkInfo(false, null, 0, 0, null);
            }
            City centre = owner.chunkX == chunkX && owner.chunkZ == chunkZ ? owner : null;
            Random random = chunkRandom(chunkX, chunkZ, 1);
            if (random.nextFloat() < BUILDING_CHANCE) {
                return new ChunkInfo(true, BUILDING, 1 + random.nextInt(BUILDING_MAX_FLOORS), owner.level, centre);
            }
            return new ChunkInfo(true, null, 0, owner.level, centre);
        }

        @Override
        public int getRealHeight(int level) {
            return GROUND_LEVEL + level * FLOOR_HEIGHT;
        }
    }

    private record City(int chunkX, int chunkZ, float radius, int level) implements ILostCityInfo {
        @Override
        public float getCityRadius() {
            return radius;
        }
    }

    private record ChunkInfo(boolean isCity, @Nullable ResourceLocation getBuildingType, int getNumFloors,
                             int getCityLevel, @Nullable ILostCityInfo getCityInfo) implements ILostChunkInfo {
    }
}
