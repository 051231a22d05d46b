/*
 * Tests Lost Cities mode on a stub ServerLevel with a fixed seed. With the "lostcities" mod
 * flagged as loaded, the locator reports city targets, heads are sent to cities with stations
 * outside city chunks, station search refuses platforms in city chunks, and a second center of a
 * merged city that already has a station is skipped. Without the flag, none of this appears.
 * cities() is the shared filter over located villages. After each test, removeLostCities resets
 * the flag and the locator cache so that one test's mod state cannot leak into the next.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.placement.village.StationPositionEvaluator;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.VillageBounds;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageLayoutPredictor;
import com.prilevik.railwaysuntold.worldgen.village.VillageStationBuilder;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Lost Cities mode: on with Lost Cities present, heads then target cities and get stations beside them; off without it. */
class LostCitiesModeTest {
    /**
     * One seed for every world, so each test sees the same city layout.
     */
    private static final long SEED = 4242L;

    @AfterEach
    void removeLostCities() {
        FabricLoader.getInstance().setModLoaded("lostcities", false);
        // Located villages are cached, so the cache must be cleared along with the flag or cities
        // could survive into the test that runs without Lost Cities.
        VillageLocator.clearCache();
    }

    private static ServerLevel world() {
        return new ServerLevel(null, Level.OVERWORLD, SEED, null);
    }

    /**
     * Finds villages within 1500 blocks of around and keeps only those typed as city targets.
     */
    private static List<VillageInfo> cities(ServerLevel level, BlockPos around) {
        return VillageLocator.findVillagesInRadius(level, around, 1500).stream()
            .filter(v -> CityStationLocator.CITY_TARGET_TYPE.equals(v.villageType)).toList();
    }

    @Test
    void withLostCitiesHeadsGetAStationAtACity() {
        // The flag is set before the world is built and before isActive is asked.
        FabricLoader.getInstance().setModLoaded("lostcities", true);
        ServerLevel level = world();
        assertTrue(LostCitiesMode.isActive(level));
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        BlockPos spawn = level.getSharedSpawnPos();
        // Uses the first city more than 300 blocks from spawn, measured horizontally.
        VillageInfo city = cities(level, spawn).stream()
            .filter(v -> DirectionUtil.horizontalDistance(v.center, spawn) > 300).findFirst().orElseThrow();

        // A head just west of the city, heading east, is sent to it with a station beside its buildings.
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, city.center.relative(Direction.WEST, 48), Direction.EAST);
        // A head 48 blocks west of the city center, heading east, must get a village, and that
        // village must be a city.
        assertTrue(VillageHeadAssigner.assignVillage(head, level, RailwaysUntoldConfig.getDefault()));
        assertEquals(CityStationLocator.CITY_TARGET_TYPE, VillageLocator.getVillageById(level,
            head.getVillageState().getTargetVillageId()).villageType);
        PredictedVillageLayout layout = head.getVillageState().getPrecomputedLayout();
        assertFalse(layout.buildings().isEmpty());
        // Every predicted building must sit in a city chunk. A block coordinate >> 4 gives its
        // chunk coordinate, taken at the box's min corner.
        for (BoundingBox building : layout.buildings()) assertTrue(grid.isCity(building.minX() >> 4, building.minZ() >> 4));
        BoundingBox body = layout.totalBounds();
        BlockPos station = head.getVillageState().getStationTarget();
        // The station must lie outside the city's total bounds on x and z, but no more than 48
        // blocks beyond them on either axis.
        assertFalse(station.getX() >= body.minX() && station.getX() <= body.maxX()
            && station.getZ() >= body.minZ() && station.getZ() <= body.maxZ(), "the station stands outside the city's buildings");
        assertTrue(station.getX() >= body.minX() - 48 && station.getX() <= body.maxX() + 48
            && station.getZ() >= body.minZ() - 48 && station.getZ() <= body.maxZ() + 48, "and right beside them: " + station);
        // It is pulled out of the city body toward the head, on the runway that faces the head.
        assertFalse(grid.isCity(station.getX() >> 4, station.getZ() >> 4), "in no city chunk: " + station);
        // The station must also fall inside the head's eastward approach cone.
        assertTrue(CityStationLocator.isWithinApproachCone(head.getPosition(), station, Direction.EAST), "ahead: " + station);

        // A head standing in a city chunk has no side to pull a station out to: it claims no city from there.
        BlockPos inside = layout.buildings().get(0).getCenter();
        TrackExpansionHead inCity = new TrackExpansionHead(UUID.randomUUID(), 2, inside, Direction.EAST);
        // The return value is ignored. The head inside a city chunk passes as long as it has no
        // target or its target is not a city.
        VillageHeadAssigner.assignVillage(inCity, level, RailwaysUntoldConfig.getDefault());
        UUID claimed = inCity.getVillageState().getTargetVillageId();
        assertTrue(claimed == null || !CityStationLocator.CITY_TARGET_TYPE.equals(VillageLocator.getVillageById(level, claimed).villageType));

        // The route planner sees the city's buildings and streets.
        List<NoiseStructureScanner.PredictedStructure> predicted = NoiseStructureScanner.scanArea(level,
            NoiseTerrainSampler.forLevel(level), city.center.getX() - 32, city.center.getZ() - 32,
            city.center.getX() + 32, city.center.getZ() + 32);
        // A 64×64 scan around the center must report a city structure with a non-empty footprint
        // and, separately, a city street.
        assertTrue(predicted.stream().anyMatch(s -> CityStationLocator.CITY_TARGET_TYPE.equals(s.structureSetName())
            && s.footprint() != null && !s.footprint().isEmpty()));
        assertTrue(predicted.stream().anyMatch(s -> CityStationLocator.CITY_STREET_TYPE.equals(s.structureSetName())));
    }

    @Test
    void aStationIsNotBuiltWhereItsPlatformReachesACityChunk() {
        FabricLoader.getInstance().setModLoaded("lostcities", true);
        ServerLevel level = world();
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        // A runway beside a merged city runs through the city chunks beyond its footprint.
        VillageEdgeFinder.StationZone runway = null;
        VillageBounds bounds = null;
        // For each city, bounds come from the chunk of its center. Each of the four horizontal
        // sides is tried, keeping the last zone whose station position is in a city chunk, and the
        // search stops at the first city that has one. bounds is left as that city's bounds.
        for (VillageInfo city : cities(level, level.getSharedSpawnPos())) {
            bounds = VillageLayoutPredictor.predict(level, new ChunkPos(city.center)).toVillageBounds();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                VillageEdgeFinder.StationZone zone = VillageEdgeFinder.findStationZone(level, bounds, dir);
                if (grid.isCity(zone.stationPosition.getX() >> 4, zone.stationPosition.getZ() >> 4)) runway = zone;
            }
            if (runway != null) break;
        }
        assertNotNull(runway, "the world has a runway in city chunks");
        // The approach starts 96 blocks behind trackStart, against the track direction.
        BlockPos start = runway.trackStart.relative(runway.trackDirection.getOpposite(), 96);
        // Loads every chunk in the box spanning start and trackEnd, padded by four chunks on each
        // side.
        for (int cx = (Math.min(start.getX(), runway.trackEnd.getX()) >> 4) - 4; cx <= (Math.max(start.getX(), runway.trackEnd.getX()) >> 4) + 4; cx++)
            for (int cz = (Math.min(start.getZ(), runway.trackEnd.getZ()) >> 4) - 4; cz <= (Math.max(start.getZ(), runway.trackEnd.getZ()) >> 4) + 4; cz++)
                level.getChunk(cx, cz);

        StationPositionEvaluator.MultiRunwayResult result = StationPositionEvaluator.findBestPositionForPlannedApproach(
            level, bounds, start, runway.trackDirection, runway.trackDirection);
        // Either outcome passes. A success must have both platform ends outside city chunks, and a
        // failure must give the platform-in-city-chunk reason.
        if (result.success()) {
            BlockPos station = result.selectedPosition().stationPosition();
            // The far platform end is the station moved stationLength blocks along the selected
            // runway's direction.
            BlockPos end = station.relative(result.selectedRunway().trackDirection, VillageStationBuilder.stationLength(level, station));
            for (BlockPos p : List.of(station, end)) assertFalse(grid.isCity(p.getX() >> 4, p.getZ() >> 4), "platform at " + p);
        } else {
            assertTrue(result.failureReason().contains("platform in a city chunk"), result.failureReason());
        }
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
            // The first city's body is resolved from the chunk and height of its center.
            BoundingBox body = CityFootprint.resolve(grid, a.center.getX() >> 4, a.center.getZ() >> 4, a.center.getY())
                .layout().totalBounds();
            // atY(body.minY()) places the other center at the body's floor, so only x and z decide
            // whether it lies inside.
            second = cities.stream().filter(b -> b != a && body.isInside(b.center.atY(body.minY()))).findFirst().orElse(null);
            if (second != null) { first = a; break; }
        }
        assertNotNull(first, "the world has a merged city");

        // A station was placed at the first center; a head just before the second one looks elsewhere.
        VillageTargetingSavedData.get(level).getStationTracker()
            .registerStation(first.center.offset(-4, -1, -4), first.center.offset(4, 6, 4));
        // With a station box around the first center, a head 32 blocks west of the second center,
        // heading east, must not target that second center.
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 2, second.center.relative(Direction.WEST, 32), Direction.EAST);
        VillageHeadAssigner.assignVillage(head, level, RailwaysUntoldConfig.getDefault());
        UUID target = head.getVillageState().getTargetVillageId();
        assertNotEquals(second.villageId, target);
        // No target at all is allowed, but any target chosen must be at least 256 blocks
        // horizontally from the first center.
        if (target != null) {
            VillageInfo chosen = VillageLocator.getVillageById(level, target);
            assertTrue(DirectionUtil.horizontalDistance(chosen.center, first.center) >= 256, "" + chosen);
        }
    }

    @Test
    void withoutLostCitiesTheModeStaysOff() {
        // The flag stays unset here, so the mode is off, no cities are located, and a scan over x
        // and z −512..512 finds no structure named with the city prefix.
        ServerLevel level = world();
        assertFalse(LostCitiesMode.isActive(level));
        assertTrue(cities(level, level.getSharedSpawnPos()).isEmpty());
        assertTrue(NoiseStructureScanner.scanArea(level, NoiseTerrainSampler.forLevel(level), -512, -512, 512, 512).stream()
            .noneMatch(s -> s.structureSetName().startsWith(CityStationLocator.CITY_TARGET_TYPE)));
    }
}
