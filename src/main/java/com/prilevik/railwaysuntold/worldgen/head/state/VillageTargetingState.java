package com.prilevik.railwaysuntold.worldgen.head.state;

import com.prilevik.railwaysuntold.worldgen.head.HeadSaveData;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.planner.ApproachState;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.StationPlan;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A head's village state: the village it is assigned to, the planned station arrival, the
 * confirmation and runway, the placed station and the approach path to it (this state's
 * {@link ApproachState} path), and the exit once the station is reached.
 *
 * <p>The station target and planned approach direction come from the locked station plan, so they
 * survive a reload (the plan is saved in {@link HeadSaveData}).
 */
public class VillageTargetingState extends ApproachState {
    /**
     * clear() resets every field but explorationTarget, which outlives village assignments.
     */
    @Nullable private UUID targetVillageId;
    @Nullable private BlockPos targetVillageCenter;
    private int initialDistanceToVillage;
    private boolean reachedVillage;
    private int villageDeferCount;
    private boolean villageConfirmed;
    private boolean stationPlaced;
    @Nullable private BlockPos approachWaypoint;
    @Nullable private BlockPos explorationTarget;
    @Nullable private StationPlan lockedStationPlan;
    @Nullable private PredictedVillageLayout precomputedLayout;
    @Nullable private VillageEdgeFinder.StationZone confirmedRunway;
    private boolean runwayConfirmed;
    @Nullable private SchematicPlacer.SchematicPlacementResult placedStation;
    private long stationRetryStartMillis;
    @Nullable private BlockPos villageExitStartPos;

    /** Assigns a village: the head steers to {@code plan}'s arrival (via {@code waypoint} when given). */
    public void assignVillage(VillageInfo village, BlockPos headPos, @Nullable PredictedVillageLayout layout,
                              @Nullable StationPlan plan, @Nullable BlockPos waypoint) {
        // Clears first so no progress, runway or path of an earlier village carries over.
        clear();
        this.targetVillageId = village.villageId;
        this.targetVillageCenter = village.center;
        // Whole blocks, truncated: a distSqr of 200 gives 14.
        this.initialDistanceToVillage = (int) Math.sqrt(headPos.distSqr(village.center));
        this.precomputedLayout = layout;
        this.lockedStationPlan = plan;
        this.approachWaypoint = waypoint;
    }

    /** Drops the village (and its station progress, runway and path); the exploration target stays. */
    public void clear() {
        targetVillageId = null;
        targetVillageCenter = null;
        initialDistanceToVillage = 0;
        reachedVillage = false;
        villageDeferCount = 0;
        villageConfirmed = false;
        stationPlaced = false;
        approachWaypoint = null;
        lockedStationPlan = null;
        precomputedLayout = null;
        confirmedRunway = null;
        runwayConfirmed = false;
        placedStation = null;
        stationRetryStartMillis = 0;
        villageExitStartPos = null;
        // The approach path lives in ApproachState, so it is dropped separately.
        clearApproachPath();
    }

    /** True while the head is assigned a village it has not yet reached the station of. */
    public boolean hasTargetVillage() {
        // Turns false once the village is reached, though the id is kept while the head exits.
        return targetVillageId != null && !reachedVillage;
    }

    @Nullable public UUID getTargetVillageId() { return targetVillageId; }
    @Nullable public BlockPos getTargetVillageCenter() { return targetVillageCenter; }
    public int getInitialDistanceToVillage() { return initialDistanceToVillage; }
    public boolean hasReachedVillage() { return reachedVillage; }
    public int getVillageDeferCount() { return villageDeferCount; }
    public boolean isVillageConfirmed() { return villageConfirmed; }
    public void confirmVillage() { villageConfirmed = true; }
    public boolean isStationPlaced() { return stationPlaced; }
    @Nullable public BlockPos getApproachWaypoint() { return approachWaypoint; }
    @Nullable public BlockPos getExplorationTarget() { return explorationTarget; }
    @Nullable public StationPlan getLockedStationPlan() { return lockedStationPlan; }
    @Nullable public PredictedVillageLayout getPrecomputedLayout() { return precomputedLayout; }

    /**
     * The head arrived at its station: the village is done, and the head now leaves it
     * (it exits the village until it gets a new target).
     */
    public void markReached() {
        reachedVillage = true;
        // The exit is measured from the village centre, not from where the head stands.
        villageExitStartPos = targetVillageCenter;
        clearApproachPath();
    }

    public void setPlacedStation(SchematicPlacer.SchematicPlacementResult result) {
        this.placedStation = result;
        // A failed placement is kept but does not count as placed, and null clears both.
        this.stationPlaced = result != null && result.success;
    }

    @Nullable public SchematicPlacer.SchematicPlacementResult getPlacedStation() { return placedStation; }

    /** Where the station should be: the locked plan's arrival, else the confirmed runway's station position. */
    @Nullable
    public BlockPos getStationTarget() {
        if (lockedStationPlan != null) {
            return lockedStationPlan.arrivalPos();
        }
        // With neither plan nor runway this falls back to the village centre, which is null when
        // no village is assigned.
        return confirmedRunway != null ? confirmedRunway.stationPosition : targetVillageCenter;
    }

    @Nullable
    public Direction getPlannedApproachDirection() {
        if (lockedStationPlan != null) {
            return lockedStationPlan.arrivalDir();
        }
        // Without a plan or runway there is no preferred direction.
        return confirmedRunway != null ? confirmedRunway.approachDirection : null;
    }

    /** Where the head's long route should lead: the approach waypoint or station while targeting, else the exploration target. */
    @Nullable
    public BlockPos getRouteTarget() {
        if (hasTargetVillage()) {
            // While a waypoint is set, it takes precedence over the station target.
            return approachWaypoint != null ? approachWaypoint : getStationTarget();
        }
        return explorationTarget;
    }

    public void setExplorationTarget(@Nullable BlockPos target) {
        this.explorationTarget = target;
    }

    @Nullable public VillageEdgeFinder.StationZone getConfirmedRunway() { return confirmedRunway; }
    public boolean hasConfirmedRunway() { return runwayConfirmed; }

    public void confirmRunway(VillageEdgeFinder.StationZone runway) {
        this.confirmedRunway = runway;
        // Passing null clears the runway and its confirmed flag together.
        this.runwayConfirmed = runway != null;
    }

    public void setStationApproachPath(PlannedPath path) { setApproachPath(path); }
    public boolean hasStationApproachPath() { return hasRemainingPath(); }
    public void clearStationApproachPath() { clearApproachPath(); }

    /** True after the station was reached, until the head is given a new village. */
    public boolean isExitingVillage() {
        // Also requires a placed station, so a head that reached its village without placing one
        // is not exiting.
        return reachedVillage && stationPlaced;
    }

    @Nullable public BlockPos getVillageExitStartPos() { return villageExitStartPos; }

    public long getStationRetryStartMillis() { return stationRetryStartMillis; }
    public void setStationRetryStartMillis(long millis) { this.stationRetryStartMillis = millis; }
    public void clearStationRetryStart() { this.stationRetryStartMillis = 0; }

    /** Restores the saved village targeting of a head. */
    public void restore(HeadSaveData.VillageTargeting saved, HeadSaveData.RunwayState runway) {
        // Clearing first resets what is not saved, such as the approach path and the station retry
        // start.
        clear();
        targetVillageId = saved.targetVillageId().orElse(null);
        targetVillageCenter = saved.targetVillageCenter().orElse(null);
        initialDistanceToVillage = saved.initialDistanceToVillage();
        reachedVillage = saved.hasReachedVillage();
        villageDeferCount = saved.villageDeferCount();
        villageConfirmed = saved.villageConfirmed();
        stationPlaced = saved.stationPlaced();
        placedStation = saved.placedStation().map(HeadSaveData.PlacedStation::toPlacementResult).orElse(null);
        approachWaypoint = saved.approachWaypoint().orElse(null);
        explorationTarget = saved.explorationTarget().orElse(null);
        lockedStationPlan = saved.lockedStationPlan().orElse(null);
        precomputedLayout = saved.layoutBounds().map(HeadSaveData.LayoutBounds::toLayout).orElse(null);
        // The runway is restored only when both the flag and a zone are present.
        if (runway.runwayConfirmed() && runway.zone().isPresent()) {
            confirmRunway(runway.zone().get().toStationZone());
        }
        if (reachedVillage) {
            // The exit start is not saved; it is rebuilt the same way markReached sets it.
            villageExitStartPos = targetVillageCenter;
        }
    }
}
