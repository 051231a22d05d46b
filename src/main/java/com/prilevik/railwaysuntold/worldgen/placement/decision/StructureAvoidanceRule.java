/*
 * Handles a head whose scan reports a structure in the way. It tries three things in turn: a curve
 * around village buildings while the head is leaving its village, an escape path planned around
 * the first detected structure, and an emergency station at the head's target village. Each head
 * has its own count of consecutive blocked calls, kept in a shared map. The count is cleared
 * whenever the scan is clear or a decision is produced. Every failure path returns empty; at five
 * blocked calls the rule logs an override and drops the count.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.TrackConflictResolver;
import com.prilevik.railwaysuntold.worldgen.placement.decider.VillageApproachDecider;
import com.prilevik.railwaysuntold.worldgen.planner.PathExecutor;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.planner.StructureBypassPlanner;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

/**
 * Structure Avoidance (priority 50).
 * Handles structure collisions - first tries to plan a path around them,
 * but overrides to continue once the consecutive block count reaches the threshold.
 */
public class StructureAvoidanceRule implements PlacementRule {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Consecutive STRUCTURE blocks at which the rule overrides to continue track */
    private static final int MAX_STRUCTURE_BLOCK_ATTEMPTS = 5;

    /**
     * Holds one count per head id; an entry exists only while that head keeps hitting structures
     * without getting a decision.
     */
    private final Map<UUID, Integer> structureBlockCounts = new ConcurrentHashMap<>();
    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        // With avoidance disabled the rule abstains before touching any counts.
        if (!context.config().ENABLE_ALL_AVOIDANCE) {
            return Optional.empty();
        }

        // This check runs before the structure test, so a building collision during a village exit
        // is handled even when no structure collision is reported.
        if (context.head().getVillageState().isExitingVillage()) {
            Optional<PlacementDecision> exitDecision = handleVillageExitCollision(context);
            if (exitDecision.isPresent()) {
                return exitDecision;
            }
        }

        if (!context.scan().hasStructureCollision()) {
            structureBlockCounts.remove(context.head().getHeadId()); // the blocks counted are consecutive
            return Optional.empty();
        }

        List<StructureStart> structures = context.scan().getDetectedStructures();
        // A collision flag with no detected structures gives nothing to plan around, so the rule
        // returns without incrementing the count.
        if (structures.isEmpty()) {
            return Optional.empty();
        }

        // Only the first detected structure is used as the obstacle, even if several were found.
        StructureStart obstacle = structures.get(0);

        PlannedPath escapePath = StructureBypassPlanner.planEscape(
            context.start(),
            context.direction(),
            obstacle
        );

        if (escapePath.valid) {
            TerrainPlanState planState = context.head().getTerrainPlanState();
            // The escape path is loaded into the head's plan state first because PathExecutor
            // takes its next segment from that state rather than from the path object.
            planState.activatePlanning(escapePath);

            PlacementDecision decision = PathExecutor.executeNextSegment(
                planState,
                context.start(),
                context.direction(),
                context.scan(),
                context.level()
            );

            if (decision != null) {
                structureBlockCounts.remove(context.head().getHeadId());
                return Optional.of(decision);
            }
        }

        // If escaping fails, a head with a target village tries an emergency station there; a
        // failed village lookup skips this step.
        if (context.head().getVillageState().hasTargetVillage()) {
            VillageInfo village = VillageLocator.getVillageById(
                context.level(),
                context.head().getVillageState().getTargetVillageId()
            );
            if (village != null) {
                Optional<PlacementDecision> emergencyStation = VillageApproachDecider.tryPlaceVillageStation(
                    context, village);
                if (emergencyStation.isPresent()) {
                    structureBlockCounts.remove(context.head().getHeadId());
                    return emergencyStation;
                }
            }
        }

        UUID headId = context.head().getHeadId();
        // Merge stores 1 for a head with no entry, or adds 1 to the existing entry, and returns
        // the new value; the first blocked call gives 1 and the fifth gives 5.
        int blockCount = structureBlockCounts.merge(headId, 1, Integer::sum);

        // After four blocked calls the log reads "4/5 attempts". The fifth call reaches 5, removes
        // the entry and returns empty, so the next collision starts a new count at 1.
        if (blockCount >= MAX_STRUCTURE_BLOCK_ATTEMPTS) {
            LOGGER.warn("[STRUCTURE-OVERRIDE] Head {} at {} dir={}: {} consecutive structure blocks, " +
                       "overriding to continue track. Structure: {}",
                       context.head().getHeadNumber(),
                       context.start(), context.direction(), blockCount, obstacle);
            structureBlockCounts.remove(headId);
            return Optional.empty();
        }

        LOGGER.warn("[STRUCTURE-BLOCKED] Head {} at {} dir={}: structure collision, cannot escape " +
                   "({}/{} attempts). Structure: {}",
                   context.head().getHeadNumber(),
                   context.start(), context.direction(),
                   blockCount, MAX_STRUCTURE_BLOCK_ATTEMPTS, obstacle);

        // Below the threshold the result is also empty; the override and blocked cases differ only
        // in the log and in whether the count is kept.
        return Optional.empty();
    }

    /**
     * Handles collisions when a head is exiting its village and the planned path
     * would overlap with village buildings (not tracks).
     */
    private Optional<PlacementDecision> handleVillageExitCollision(DeciderContext context) {
        // Only building collisions trigger the exit curve; otherwise decide goes on to the
        // structure checks.
        if (!context.scan().hasBuildingCollision()) {
            return Optional.empty();
        }

        LOGGER.debug("[VILLAGE-EXIT] Building collision detected at {} - curving away from village structures",
            context.start().toShortString());

        // The preferred side is tried first, and the opposite side is used only if the preferred
        // one gives no usable curve.
        boolean preferLeft = shouldCurveAwayFromVillageCenter(context);

        Optional<PlacementDecision> curveDecision = TrackConflictResolver.tryCurveAway(
            context.level(),
            context.start(),
            context.direction(),
            preferLeft
        );

        if (curveDecision.isPresent()) {
            // A curve is accepted only if this head could claim its start-to-end span; the tracker
            // is asked without making the claim.
            if (ConnectedBoundaryTracker.wouldClaimSucceed(
                    context.level(),
                    curveDecision.get().getStart(),
                    curveDecision.get().getEnd(),
                    context.head().getHeadId())) {
                LOGGER.debug("[VILLAGE-EXIT] Curve away succeeded at {} - avoiding village building",
                    context.start().toShortString());
                return curveDecision;
            }
            LOGGER.debug("[VILLAGE-EXIT] Preferred curve would collide with existing track, trying opposite");
        }

        // This runs both when the preferred curve was absent and when its claim would have failed.
        curveDecision = TrackConflictResolver.tryCurveAway(
            context.level(),
            context.start(),
            context.direction(),
            !preferLeft
        );

        if (curveDecision.isPresent()) {
            if (ConnectedBoundaryTracker.wouldClaimSucceed(
                    context.level(),
                    curveDecision.get().getStart(),
                    curveDecision.get().getEnd(),
                    context.head().getHeadId())) {
                LOGGER.debug("[VILLAGE-EXIT] Opposite curve away succeeded at {} - avoiding village building",
                    context.start().toShortString());
                return curveDecision;
            }
        }

        LOGGER.warn("[VILLAGE-EXIT] Cannot curve away from building at {} - will attempt to go straight",
            context.start().toShortString());

        // Returning empty lets decide go on to the structure-collision handling for the same step.
        return Optional.empty();
    }

    /**
     * A true result means curve left. Example: heading NORTH at x 95 with the exit start at x 100
     * gives dx -5, so the result is true. A missing exit start, or a direction other than the four
     * listed, also gives true.
     */
    private boolean shouldCurveAwayFromVillageCenter(DeciderContext context) {
        BlockPos exitStartPos = context.head().getVillageState().getVillageExitStartPos();
        if (exitStartPos == null) {
            return true;
        }

        int dx = context.start().getX() - exitStartPos.getX();
        int dz = context.start().getZ() - exitStartPos.getZ();

        return switch (context.direction()) {
            case NORTH -> dx < 0;
            case SOUTH -> dx > 0;
            case EAST -> dz < 0;
            case WEST -> dz > 0;
            default -> true;
        };
    }

    @Override
    public String getName() {
        return "StructureAvoidance";
    }

    @Override
    public int getPriority() {
        return 50;
    }
}
