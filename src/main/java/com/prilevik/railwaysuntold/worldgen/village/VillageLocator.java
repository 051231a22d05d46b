package com.prilevik.railwaysuntold.worldgen.village;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityGridSource;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityStationLocator;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.LostCitiesMode;
import com.prilevik.railwaysuntold.worldgen.network.NetworkGraphSavedData;
import com.prilevik.railwaysuntold.worldgen.network.VillageNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.slf4j.Logger;

/**
 * Finds villages from the world seed: it walks the grid cells of the {@code minecraft:villages}
 * structure set, asks the generator for the structure starts of each cell's candidate chunk (no
 * blocks are placed for that) and keeps what it found in a per-level cache. Where Lost Cities mode
 * is on, city centers count as villages too: {@link CityStationLocator} finds them, keeping a head's
 * next city away from stations already placed.
 *
 * <p>Found villages are recorded as discovered in {@link VillageTargetingSavedData} and in the
 * network graph.
 */
public final class VillageLocator {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String VILLAGE_STRUCTURE_SET = "minecraft:villages";
    /** Largest search radius honoured, in blocks; bounds the number of grid cells visited. */
    private static final int MAX_SEARCH_RADIUS = 4096;
    /**
     * A city center this close (blocks) to a placed station is served by it already: merged Lost
     * Cities have several centers in one body. Matches the radius a station serves villages in.
     */
    private static final int CITY_STATION_SPACING = 256;

    private static final Map<ServerLevel, LevelCache> CACHES = new WeakHashMap<>();

    private VillageLocator() {}

    private static final class LevelCache {
        final Map<UUID, VillageInfo> villages = new HashMap<>();
        /** Grid cell (packed region x/z) to the village found there, or empty when the cell has none. */
        final Map<Long, Optional<VillageInfo>> cells = new HashMap<>();
    }

    private static synchronized LevelCache cache(ServerLevel level) {
        return CACHES.computeIfAbsent(level, l -> new LevelCache());
    }

    /** Every village whose center is within {@code radius} blocks (horizontally) of {@code pos}, nearest first. */
    public static List<VillageInfo> findVillagesInRadius(ServerLevel level, BlockPos pos, int radius) {
        int r = Math.min(Math.max(0, radius), MAX_SEARCH_RADIUS);
        List<VillageInfo> found = vanillaVillagesInRadius(level, pos, r);
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        if (grid != null) {
            int chunkRadius = (r + 15) >> 4;
            for (int cx = (pos.getX() >> 4) - chunkRadius; cx <= (pos.getX() >> 4) + chunkRadius; cx++) {
                for (int cz = (pos.getZ() >> 4) - chunkRadius; cz <= (pos.getZ() >> 4) + chunkRadius; cz++) {
                    VillageInfo city = cityAt(level, grid, cx, cz);
                    if (city != null && DirectionUtil.horizontalDistance(pos, city.center) <= r) {
                        found.add(city);
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(v -> DirectionUtil.horizontalDistance(pos, v.center)));
        return found;
    }

    /** The vanilla villages whose center is within {@code r} blocks of {@code pos}, nearest first. */
    private static List<VillageInfo> vanillaVillagesInRadius(ServerLevel level, BlockPos pos, int r) {
        List<VillageInfo> found = new ArrayList<>();
        VillageSet set = villageSet(level);
        if (set != null) {
            int minRx = Math.floorDiv((pos.getX() - r) >> 4, set.spacing);
            int maxRx = Math.floorDiv((pos.getX() + r) >> 4, set.spacing);
            int minRz = Math.floorDiv((pos.getZ() - r) >> 4, set.spacing);
            int maxRz = Math.floorDiv((pos.getZ() + r) >> 4, set.spacing);
            for (int rx = minRx; rx <= maxRx; rx++) {
                for (int rz = minRz; rz <= maxRz; rz++) {
                    villageInCell(level, set, rx, rz)
                        .filter(v -> DirectionUtil.horizontalDistance(pos, v.center) <= r)
                        .ifPresent(found::add);
                }
            }
        }
        found.sort(Comparator.comparingDouble(v -> DirectionUtil.horizontalDistance(pos, v.center)));
        return found;
    }

    /**
     * The nearest village within {@code radius} that no head has claimed, that has not been
     * attempted, is not in {@code excluded}, is not behind {@code headDir} (when given) and is not
     * closer to spawn than the configured minimum. A city also keeps {@link #CITY_STATION_SPACING}
     * from placed stations; cities are searched by {@link CityStationLocator} in the square of
     * chunks around {@code center} that {@code radius} spans.
     */
    @Nullable
    public static VillageInfo findNearestUnassignedVillage(ServerLevel level, BlockPos center, int radius,
                                                           @Nullable Direction headDir, @Nullable Set<UUID> excluded,
                                                           RailwaysUntoldConfig config) {
        VillageTargetingSavedData data = VillageTargetingSavedData.get(level);
        BlockPos spawn = level.getSharedSpawnPos();
        int minFromSpawn = config != null ? config.VILLAGE_MIN_DISTANCE_FROM_SPAWN : 0;
        int r = Math.min(Math.max(0, radius), MAX_SEARCH_RADIUS);
        Predicate<UUID> taken = id -> (excluded != null && excluded.contains(id))
            || data.getAssignmentTracker().isVillageAssigned(id)
            || data.getAttemptedTracker().isVillageAttempted(id);
        Predicate<BlockPos> awayFromSpawn = pos -> DirectionUtil.horizontalDistance(pos, spawn) >= minFromSpawn;
        VillageInfo nearest = null;
        for (VillageInfo village : vanillaVillagesInRadius(level, center, r)) {
            if (taken.test(village.villageId)) continue;
            if (headDir != null && !DirectionUtil.isNotBehind(center, village.center, headDir)) continue;
            if (!awayFromSpawn.test(village.center)) continue;
            nearest = village;
            break;
        }
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        if (grid != null) {
            List<BlockPos> stations = new ArrayList<>();
            for (PlacedStationTracker.StationBounds s : data.getStationTracker().getPlacedStations()) {
                stations.add(new BlockPos((s.minCorner.getX() + s.maxCorner.getX()) >> 1, s.minCorner.getY(),
                    (s.minCorner.getZ() + s.maxCorner.getZ()) >> 1));
            }
            // Without a heading every side counts: the nearest of the four half-plane searches.
            List<Direction> dirs = headDir != null ? List.of(headDir)
                : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
            for (Direction dir : dirs) {
                VillageInfo city = CityStationLocator.findNearestCityStation(grid, center, dir, r,
                    CITY_STATION_SPACING, stations, taken, awayFromSpawn);
                if (city != null && (nearest == null || DirectionUtil.horizontalDistance(center, city.center)
                        < DirectionUtil.horizontalDistance(center, nearest.center))) {
                    nearest = remember(level, city);
                }
            }
        }
        return nearest;
    }

    /**
     * The village with this id, or null when it is unknown or turned out not to exist (the grid
     * cell of its recorded center holds no village with that id).
     */
    @Nullable
    public static VillageInfo getVillageById(ServerLevel level, UUID villageId) {
        if (villageId == null) {
            return null;
        }
        LevelCache cache = cache(level);
        synchronized (cache) {
            VillageInfo known = cache.villages.get(villageId);
            if (known != null) {
                return known;
            }
        }
        BlockPos center = null;
        String type = null;
        VillageTargetingSavedData.VillageData saved = VillageTargetingSavedData.get(level).getDiscoveredVillages().get(villageId);
        if (saved != null) {
            center = saved.center;
            type = saved.villageType;
        } else {
            VillageNode node = NetworkGraphSavedData.get(level).getVillage(villageId);
            if (node != null && node.center().isPresent()) {
                center = node.center().get();
                type = node.villageType();
            }
        }
        if (center == null) {
            return null;
        }
        VillageInfo found = null;
        if (CityStationLocator.CITY_TARGET_TYPE.equals(type)) {
            CityGridSource grid = LostCitiesMode.sourceFor(level);
            if (grid != null) {
                found = cityAt(level, grid, center.getX() >> 4, center.getZ() >> 4);
            }
        } else {
            VillageSet set = villageSet(level);
            if (set != null) {
                found = villageInCell(level, set, Math.floorDiv(center.getX() >> 4, set.spacing),
                    Math.floorDiv(center.getZ() >> 4, set.spacing)).orElse(null);
            }
        }
        if (found == null || !found.villageId.equals(villageId)) {
            LOGGER.debug("[VILLAGE-LOCATOR] Village {} recorded at {} no longer exists", villageId, center);
            return null;
        }
        return found;
    }

    // ---- vanilla village grid ----

    /** The village structure set of this level's generator: its spacing and placement. */
    private record VillageSet(Holder<StructureSet> holder, RandomSpreadStructurePlacement placement, int spacing, long seed) {}

    @Nullable
    private static VillageSet villageSet(ServerLevel level) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        for (Holder<StructureSet> holder : state.possibleStructureSets()) {
            if (holder.is(BuiltinStructureSets.VILLAGES)
                    && holder.value().placement() instanceof RandomSpreadStructurePlacement spread) {
                return new VillageSet(holder, spread, spread.spacing(), state.getLevelSeed());
            }
        }
        return null;
    }

    private static Optional<VillageInfo> villageInCell(ServerLevel level, VillageSet set, int rx, int rz) {
        LevelCache cache = cache(level);
        long key = ChunkPos.asLong(rx, rz);
        synchronized (cache) {
            Optional<VillageInfo> known = cache.cells.get(key);
            if (known != null) {
                return known;
            }
        }
        ChunkPos candidate = set.placement.getPotentialStructureChunk(set.seed, rx * set.spacing, rz * set.spacing);
        Optional<VillageInfo> result = Optional.empty();
        StructureStart start = villageStartAt(level, candidate);
        if (start != null) {
            BlockPos center = new BlockPos(candidate.getMiddleBlockX(),
                RunwayPositionCalculator.getGroundLevel(level, candidate.getMiddleBlockX(), candidate.getMiddleBlockZ()),
                candidate.getMiddleBlockZ());
            result = Optional.of(remember(level, new VillageInfo(center, villageType(set, start), set.spacing, VILLAGE_STRUCTURE_SET)));
        }
        synchronized (cache) {
            cache.cells.put(key, result);
        }
        return result;
    }

    /** The village structure start generated for this chunk, or null when it has none. */
    @Nullable
    static StructureStart villageStartAt(ServerLevel level, ChunkPos chunk) {
        VillageSet set = villageSet(level);
        if (set == null) {
            return null;
        }
        ChunkAccess access = level.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_STARTS);
        for (StructureSet.StructureSelectionEntry entry : set.holder.value().structures()) {
            StructureStart start = access.getStartForStructure(entry.structure().value());
            if (start != null && start.isValid()) {
                return start;
            }
        }
        return null;
    }

    private static String villageType(VillageSet set, StructureStart start) {
        for (StructureSet.StructureSelectionEntry entry : set.holder.value().structures()) {
            if (entry.structure().value() == start.getStructure()) {
                return entry.structure().unwrapKey().map(k -> k.location().getPath()).orElse("village");
            }
        }
        return "village";
    }

    // ---- Lost Cities ----

    /**
     * The city centered on this chunk, as {@link CityStationLocator} targets it (searched from the
     * chunk's middle, its first ring is that chunk alone), or null when the chunk is no city center.
     */
    @Nullable
    private static VillageInfo cityAt(ServerLevel level, CityGridSource grid, int chunkX, int chunkZ) {
        if (!grid.isCityCenter(chunkX, chunkZ)) {
            return null;
        }
        VillageInfo city = CityStationLocator.findNearestCityStation(grid, new BlockPos((chunkX << 4) + 8, 0, (chunkZ << 4) + 8),
            Direction.NORTH, 0, 0, List.of(), id -> false, null);
        return city == null ? null : remember(level, city);
    }

    /** Caches a found village and records its discovery; returns the cached instance. */
    private static VillageInfo remember(ServerLevel level, VillageInfo village) {
        LevelCache cache = cache(level);
        synchronized (cache) {
            VillageInfo known = cache.villages.get(village.villageId);
            if (known != null) {
                return known;
            }
            cache.villages.put(village.villageId, village);
        }
        VillageTargetingSavedData.get(level).recordDiscovered(village);
        NetworkGraphSavedData.get(level).recordIfAbsent(village);
        LOGGER.debug("[VILLAGE-LOCATOR] Found {}", village);
        return village;
    }

    /** Forgets the cached villages of every level (server stop). */
    public static synchronized void clearCache() {
        CACHES.clear();
    }
}
