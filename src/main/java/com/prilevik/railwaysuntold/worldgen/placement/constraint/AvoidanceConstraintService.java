package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.HeadContext;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Runs the avoidance strategies (villages, structures, safety zones) over a proposed placement
 * and replaces it with the first strategy's way around an obstacle in its path.
 *
 * <p>Village and structure avoidance follow the all-avoidance setting; safety zones are always
 * avoided. A head held (DEFER) at the same position {@link HeadContext#GIVE_UP_THRESHOLD} times gives up:
 * its village when the village boundary checks hold it, else its track (INVALID).
 */
public final class AvoidanceConstraintService {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Destination distance for decisions that report no endpoint. */
    static final int DEFAULT_LOOKAHEAD = 16;

    /** Length of the diagonal stretch checked ahead of a diagonal head. */
    static final int DIAGONAL_LOOKAHEAD = 20;

    private static final List<AvoidanceStrategy> STRATEGIES = Stream.<AvoidanceStrategy>of(
                    new VillageAvoidanceStrategy(),
                    new StructureAvoidanceStrategy(),
                    new SafetyZoneAvoidanceStrategy())
            .sorted(Comparator.comparingInt(AvoidanceStrategy::getPriority))
            .toList();

    private AvoidanceConstraintService() {
    }

    /**
     * Applies the avoidance strategies to a decision. Returns the decision unchanged when it
     * needs no redirect (station, defer, invalid or exempt decisions, or nothing in its path),
     * otherwise the first strategy's replacement.
     */
    public static PlacementDecision apply(TrackExpansionHead head, PlacementDecision decision,
                                          BlockPos start, Direction dir,
                                          TerrainScanner.TerrainScan scan, ServerLevel level) {
        if (decision != null && decision.getType() == PlacementDecision.Type.DEFER
                && decision.getDeferredChunks().isEmpty() && givesUp(head, start, start)) {
            if (!head.getVillageState().hasTargetVillage()) {
                return PlacementDecision.invalid();
            }
            // Held on the way to its village (the village boundary checks): the head gives up the village.
            VillageTargetingSavedData.get(level).getAttemptedTracker().markVillageAttempted(
                    head.getVillageState().getTargetVillageId(), AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
            head.getTerrainPlanState().setCoarseRoute(null);
            head.getTerrainPlanState().clearApproachPath();
            VillageHeadAssigner.reassignVillage(head, level, RailwaysUntoldConfig.getDefault());
            return decision;
        }
        if (decision == null || !isRedirectable(decision)) {
            return decision;
        }
        BlockPos end = decision.getEndpoint(start, dir);
        BlockPos dest = end != null ? end : start.relative(dir, DEFAULT_LOOKAHEAD);
        boolean underground = decision.getType() == PlacementDecision.Type.TUNNEL
                || decision.getType() == PlacementDecision.Type.ELEVATED_TUNNEL;
        AvoidanceContext context = AvoidanceContext.of(level, head, start, dir, scan, dest, underground,
                head.isDiagonal() ? head.getDiagonalHeading() : null);

        for (AvoidanceStrategy strategy : activeStrategies()) {
            Optional<PlacementDecision> replacement = strategy.apply(context);
            if (replacement.isPresent()) {
                if (replacement.get().getType() == PlacementDecision.Type.DEFER && givesUp(head, start, dest)) {
                    return PlacementDecision.invalid();
                }
                LOGGER.debug("[AVOIDANCE] Head {} at {}: {} replaced {} with {}", head.getHeadNumber(), start,
                        strategy.getClass().getSimpleName(), decision.getType(), replacement.get().getType());
                return replacement.get();
            }
        }
        return decision;
    }

    /**
     * Whether an obstacle lies on the diagonal stretch ahead of a diagonal head, so that it should
     * return to {@code exitCardinal} travel before reaching it.
     */
    public static boolean detectsObstacle(TrackExpansionHead head, BlockPos start, DiagonalDirection diagonal,
                                          Direction exitCardinal, ServerLevel level) {
        BlockPos dest = start.offset(diagonal.getStepX() * DIAGONAL_LOOKAHEAD, 0,
                diagonal.getStepZ() * DIAGONAL_LOOKAHEAD);
        AvoidanceContext context = AvoidanceContext.of(level, head, start, exitCardinal, null, dest, false, diagonal);
        for (AvoidanceStrategy strategy : activeStrategies()) {
            Optional<ObstacleInfo> obstacle = strategy.detect(context);
            if (obstacle.isPresent()) {
                LOGGER.debug("[AVOIDANCE] Head {} diagonal {} at {}: {} ahead", head.getHeadNumber(), diagonal,
                        start, obstacle.get().description());
                return true;
            }
        }
        // Safety zones report no obstacle box of their own: a zone at the diagonal's end is one.
        return SafetyZoneSavedData.get(level).getZoneAt(dest) != null;
    }

    /** Counts a try from {@code start} that found no way on; true once the head should give up. */
    private static boolean givesUp(TrackExpansionHead head, BlockPos start, BlockPos dest) {
        if (!head.context().recordReplanAndCheck(start, dest).shouldGiveUp()) {
            return false;
        }
        LOGGER.warn("[AVOIDANCE] Head {} at {}: no way on after {} tries from here, giving up", head.getHeadNumber(),
                start, HeadContext.GIVE_UP_THRESHOLD);
        return true;
    }

    private static boolean isRedirectable(PlacementDecision decision) {
        return switch (decision.getType()) {
            case STATION, DEFER, INVALID -> false;
            default -> !decision.isExemptFromStructureAvoidance();
        };
    }

    private static List<AvoidanceStrategy> activeStrategies() {
        if (RailwaysUntoldConfig.isAllAvoidanceEnabled()) {
            return STRATEGIES;
        }
        return STRATEGIES.stream().filter(s -> s instanceof SafetyZoneAvoidanceStrategy).toList();
    }
}
