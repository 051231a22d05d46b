package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Lost Cities mode: on with Lost Cities present, heads then target cities and get stations beside them; off without it. */
class LostCitiesModeTest {
    private static final long SEED = 4242L;

    @AfterEach
    void removeLostCities() {
        FabricLoader.getInstance().setModLoaded("lostcities", false);
        VillageLocator.clearCache();
    }

    private static ServerLevel world() {
        return new ServerLevel(null, Level.OVERWORLD, SEED, null);
    }

    private static List<VillageInfo> cities(ServerLevel level, BlockPos around) {
        return VillageLocator.findVillagesInRadius(level, around, 1500).stream()
            .filter(v -> CityStationLocator.CITY_TARGET_TYPE.equals(v.villageType)).toList();
    }

    @Test
    void withLostCitiesHeadsGetAStationAtACity() {
        FabricLoader.getInstance().setModLoaded("lostcities", true);
        ServerLevel level = world();
        assertTrue(LostCitiesMode.isActive(level));
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        BlockPos spawn = level.getSharedSpawnPos();
        VillageInfo city = cities(level, spawn).stream()
            .filter(v -> DirectionUtil.horizontalDistance(v.center, spawn) > 300).findFirst().orElseThrow();

        // A head just west of the city, heading east, is sent to it with a station beside its buildings.
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, city.center.relative(Direction.WEST, 48), Direction.EAST);
        assertTrue(VillageHeadAssigner.assignVillage(head, level, RailwaysUntoldConfig.getDefault()));
        assertEquals(CityStationLocator.CITY_TARGET_TYPE, VillageLocator.getVillageById(level,
            head.getVillageState().getTargetVillageId()).villageType);
        PredictedVillageLayout layout = head.getVillageState().getPrecomputedLayout();
        assertFalse(layout.buildings().isEmpty());
        for (BoundingBox building : layout.buildings()) assertTrue(grid.isCity(building.minX() >> 4, building.minZ() >> 4));
        BoundingBox body = layout.totalBounds();
        BlockPos station = head.getVillageState().getStationTarget();
        assertFalse(station.getX() >= body.minX() && station.getX() <= body.maxX()
            && station.getZ() >= body.minZ() && station.getZ() <= body.maxZ(), "the station stands outside the city's buildings");
        assertTrue(station.getX() >= body.minX() - 48 && station.getX() <= body.maxX() + 48
            && station.getZ() >= body.minZ() - 48 && station.getZ() <= body.maxZ() + 48, "and right beside them: " + station);
        // It is pulled out of the city body toward the head, on the runway that faces the head.
        assertFalse(grid.isCity(station.getX() >> 4, station.getZ() >> 4), "in no city chunk: " + station);
        assertTrue(CityStationLocator.isWithinApproachCone(head.getPosition(), station, Direction.EAST), "ahead: " + station);

        // The route planner sees the city's buildings and streets.
        List<NoiseStructureScanner.PredictedStructure> predicted = NoiseStructureScanner.scanArea(level,
            NoiseTerrainSampler.forLevel(level), city.center.getX() - 32, city.center.getZ() - 32,
            city.center.getX() + 32, city.center.getZ() + 32);
        assertTrue(predicted.stream().anyMatch(s -> CityStationLocator.CITY_TARGET_TYPE.equals(s.structureSetName())
            && s.footprint() != null && !s.footprint().isEmpty()));
        assertTrue(predicted.stream().anyMatch(s -> CityStationLocator.CITY_STREET_TYPE.equals(s.structureSetName())));
    }

    @Test
    void aSecondHeadSkipsAnotherCenterOfACityThatHasAStation() {
        FabricLoader.getInstance().setModLoaded("lostcities", true);
        ServerLevel level = world();
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        List<VillageInfo> cities = cities(level, level.getSharedSpawnPos());
        // Two centers of one merged city: the second lies inside the first one's body.
        VillageInfo first = null;
        VillageInfo second = null;
        for (VillageInfo a : cities) {
            BoundingBox body = CityFootprint.resolve(grid, a.center.getX() >> 4, a.center.getZ() >> 4, a.center.getY())
                .layout().totalBounds();
            second = cities.stream().filter(b -> b != a && body.isInside(b.center.atY(body.minY()))).findFirst().orElse(null);
            if (second != null) { first = a; break; }
        }
        assertNotNull(first, "the world has a merged city");

        // A station was placed at the first center; a head just before the second one looks elsewhere.
        VillageTargetingSavedData.get(level).getStationTracker()
            .registerStation(first.center.offset(-4, -1, -4), first.center.offset(4, 6, 4));
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 2, second.center.relative(Direction.WEST, 32), Direction.EAST);
        VillageHeadAssigner.assignVillage(head, level, RailwaysUntoldConfig.getDefault());
        UUID target = head.getVillageState().getTargetVillageId();
        assertNotEquals(second.villageId, target);
        if (target != null) {
            VillageInfo chosen = VillageLocator.getVillageById(level, target);
            assertTrue(DirectionUtil.horizontalDistance(chosen.center, first.center) >= 256, "" + chosen);
        }
    }

    @Test
    void withoutLostCitiesTheModeStaysOff() {
        ServerLevel level = world();
        assertFalse(LostCitiesMode.isActive(level));
        assertTrue(cities(level, level.getSharedSpawnPos()).isEmpty());
        assertTrue(NoiseStructureScanner.scanArea(level, NoiseTerrainSampler.forLevel(level), -512, -512, 512, 512).stream()
            .noneMatch(s -> s.structureSetName().startsWith(CityStationLocator.CITY_TARGET_TYPE)));
    }
}
