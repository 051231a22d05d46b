package com.prilevik.railwaysuntold.worldgen.head;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.head.state.VillageTargetingState;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityGridSource;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.CityStationLocator;
import com.prilevik.railwaysuntold.worldgen.integration.lostcities.LostCitiesMode;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.StationPlan;
import com.prilevik.railwaysuntold.worldgen.village.VillageBounds;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLayoutPredictor;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Gives heads their villages: the nearest village ahead that is neither claimed nor attempted is
 * claimed for the head, its layout predicted and a station plan locked (the runway beside the
 * village on the approach axis, see {@link VillageEdgeFinder#findStationZone}). A head with no
 * village in reach is sent on towards an exploration target.
 *
 * <p>{@link #reassignVillage} has the shape of {@code VillageApproachDecider.VillageReassigner}.
 */
public final class VillageHeadAssigner {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Search radius for a head's next village, in blocks. */
    public static final int VILLAGE_SEARCH_RADIUS = 1024;
    /** How far ahead an exploration target lies. */
    private static final int EXPLORATION_DISTANCE = 1024;
    /** Distance of the approach waypoint before the station, along the approach. */
    private static final int WAYPOINT_DISTANCE = 96;
    /** Village extent assumed when no layout can be predicted, in chunks from the center. */
    private static final int FALLBACK_RADIUS_CHUNKS = 2;
    private static final int MAX_SKIPPED = 16;

    private VillageHeadAssigner() {}

    /**
     * Claims the nearest free village ahead of the head and sets up its village state.
     *
     * @return true if the head now targets a village
     */
    public static boolean assignVillage(TrackExpansionHead head, ServerLevel level, RailwaysUntoldConfig config) {
        VillageTargetingState state = head.getVillageState();
        if (!config.ENABLE_VILLAGE_TARGETING || head.isVillageTargetingDisabled() || state.hasTargetVillage()) {
            return false;
        }
        Set<UUID> excluded = new HashSet<>();
        for (int i = 0; i < MAX_SKIPPED; i++) {
            VillageInfo village = VillageLocator.findNearestUnassignedVillage(level, head.getPosition(),
                VILLAGE_SEARCH_RADIUS, head.getDirection(), excluded, config);
            if (village == null) {
                break;
            }
            if (!head.context().isVillageLocallySkipped(village.villageId) && claimVillage(head, level, village)) {
                return true;
            }
            excluded.add(village.villageId);
        }
        // An exploring head keeps its target while it lies ahead (searches repeat as the head goes on).
        BlockPos exploring = state.getExplorationTarget();
        if (exploring == null || !DirectionUtil.isNotBehind(head.getPosition(), exploring, head.getDirection())) {
            setExplorationTarget(head, head.getDirection(), level);
        }
        return false;
    }

    /**
     * Claims {@code village} for the head and sets up its village state (a branch head goes for the
     * village it branched toward).
     *
     * @return false when another head holds the village, or when it is a city and the head stands in a
     *         city chunk (its station target can't be pulled out of the city body toward the head)
     */
    public static boolean claimVillage(TrackExpansionHead head, ServerLevel level, VillageInfo village) {
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        BlockPos pos = head.getPosition();
        if (grid != null && CityStationLocator.CITY_TARGET_TYPE.equals(village.villageType)
                && grid.isCity(pos.getX() >> 4, pos.getZ() >> 4)) {
            return false;
        }
        VillageTargetingSavedData data = VillageTargetingSavedData.get(level);
        if (!data.getAssignmentTracker().reassignVillage(village.villageId, head.getHeadId())) {
            return false;
        }
        target(head, level, village);
        data.setDirty();
        return true;
    }

    /** Releases the head's village and assigns it the next one (a {@code VillageReassigner}). */
    public static void reassignVillage(TrackExpansionHead head, ServerLevel level, RailwaysUntoldConfig config) {
        VillageTargetingSavedData data = VillageTargetingSavedData.get(level);
        UUID previous = head.getVillageState().getTargetVillageId();
        data.getAssignmentTracker().unassignHead(head.getHeadId());
        head.getVillageState().clear();
        head.context().skipVillageLocally(previous);
        data.setDirty();
        if (!assignVillage(head, level, config)) {
            LOGGER.debug("[VILLAGE-ASSIGN] Head {} has no village to reassign to, exploring", head.getHeadNumber());
        }
    }

    /** Points the head at a spot far ahead in {@code direction}, for its route while it has no village. */
    public static void setExplorationTarget(TrackExpansionHead head, Direction direction, ServerLevel level) {
        BlockPos from = head.getPosition();
        head.getVillageState().setExplorationTarget(from.relative(direction, EXPLORATION_DISTANCE));
    }

    private static void target(TrackExpansionHead head, ServerLevel level, VillageInfo village) {
        BlockPos pos = head.getPosition();
        PredictedVillageLayout layout = VillageLayoutPredictor.predict(level, new ChunkPos(village.center));
        VillageBounds bounds;
        if (layout != null) {
            bounds = layout.toVillageBounds();
        } else {
            int cx = village.center.getX() >> 4;
            int cz = village.center.getZ() >> 4;
            bounds = new VillageBounds(cx - FALLBACK_RADIUS_CHUNKS, cx + FALLBACK_RADIUS_CHUNKS,
                cz - FALLBACK_RADIUS_CHUNKS, cz + FALLBACK_RADIUS_CHUNKS);
        }
        Direction arrival = approachDirection(pos, village.center, head.getDirection());
        VillageEdgeFinder.StationZone runway = VillageEdgeFinder.findStationZone(level, bounds, arrival);
        StationPlan plan = new StationPlan(runway.stationPosition, arrival);
        CityGridSource grid = LostCitiesMode.sourceFor(level);
        if (grid != null && CityStationLocator.CITY_TARGET_TYPE.equals(village.villageType)) {
            // A city's runway stations are pulled out of the city body toward the head; the one facing it is taken.
            List<StationPlan> plans = new ArrayList<>();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos station = VillageEdgeFinder.findStationZone(level, bounds, dir).stationPosition;
                plans.add(new StationPlan(CityStationLocator.pullOutsideCityBody(grid, pos, station), dir));
            }
            StationPlan facing = CityStationLocator.selectHeadFacingApproach(plans, pos, head.getDirection());
            plan = facing != null ? facing
                : new StationPlan(CityStationLocator.pullOutsideCityBody(grid, pos, plan.arrivalPos()), arrival);
            arrival = plan.arrivalDir();
            runway = VillageEdgeFinder.findStationZone(level, bounds, arrival);
        }
        BlockPos waypoint = runway.trackStart.relative(arrival.getOpposite(), WAYPOINT_DISTANCE);
        head.getVillageState().assignVillage(village, pos, layout, plan, waypoint);
        LOGGER.info("[VILLAGE-ASSIGN] Head {} assigned {} (station at {}, arriving {})",
            head.getHeadNumber(), village, plan.arrivalPos().toShortString(), arrival);
    }

    /** The cardinal direction along the dominant axis from the head to the village (the head's own when equal). */
    private static Direction approachDirection(BlockPos from, BlockPos to, Direction headDir) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (Math.abs(dx) == Math.abs(dz)) {
            return headDir;
        }
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
