package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.constraint.AvoidanceConstraintService;
import com.prilevik.railwaysuntold.worldgen.placement.decider.VillageApproachDecider;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;

import java.util.Optional;

/**
 * Village Approach (priority 40): unified station and targeted placement.
 * Steers the head toward its target village and lets the decider place a station when close.
 */
public class VillageApproachRule implements PlacementRule {

    /**
     * Handed to the decider, which uses it to reassign the head away from a target that no longer
     * exists.
     */
    private final VillageApproachDecider.VillageReassigner villageReassigner;

    public VillageApproachRule(VillageApproachDecider.VillageReassigner villageReassigner) {
        this.villageReassigner = villageReassigner;
    }

    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        if (!context.head().getVillageState().hasTargetVillage()) {
            return Optional.empty();
        }

        if (!context.config().ENABLE_VILLAGE_TARGETING) {
            return Optional.empty();
        }

        if (context.head().isVillageTargetingDisabled()) {
            return Optional.empty();
        }

        // This lookup only decides whether the village still exists. The decider is called in both
        // branches, and the found village is not passed on.
        VillageInfo village = VillageLocator.getVillageById(
            context.level(),
            context.head().getVillageState().getTargetVillageId()
        );
        // This branch returns the decider's result without avoidance constraints or clearing the
        // approach path.
        if (village == null) {
            // A vanished village: the decider marks it attempted and reassigns the head.
            return VillageApproachDecider.tryVillageDirectedPlacement(context, villageReassigner);
        }

        Optional<PlacementDecision> result =
            VillageApproachDecider.tryVillageDirectedPlacement(context, villageReassigner);

        if (result.isPresent()) {
            PlacementDecision decision = result.get();

            // Apply avoidance constraints for normal track placement
            // Skip for STATION and DEFER decisions
            if (shouldApplyAvoidance(decision, context)) {
                // Avoidance may replace the decision, and the CURVE check below sees the replaced
                // type.
                decision = AvoidanceConstraintService.apply(
                    context.head(),
                    decision,
                    context.start(),
                    context.direction(),
                    context.scan(),
                    context.level()
                );
            }

            // A curve replaces the planned approach path, so clear it
            if (decision.getType() == PlacementDecision.Type.CURVE) {
                context.head().getTerrainPlanState().clearApproachPath();
            }

            return Optional.of(decision);
        }

        // Village placement failed - clear the approach path
        context.head().getTerrainPlanState().clearApproachPath();

        return Optional.empty();
    }

    /**
     * Determines if avoidance constraints should be applied to this decision.
     * STATION and DEFER decisions, exempt decisions and decisions after the station
     * is placed are not redirected.
     */
    private boolean shouldApplyAvoidance(PlacementDecision decision, DeciderContext context) {
        PlacementDecision.Type type = decision.getType();

        // STATION and DEFER decisions should not be redirected
        if (type == PlacementDecision.Type.STATION || type == PlacementDecision.Type.DEFER) {
            return false;
        }

        // Other decisions marked as exempt shouldn't be redirected
        if (decision.isExemptFromStructureAvoidance()) {
            return false;
        }

        // Decisions after station is placed shouldn't be redirected
        if (context.head().getVillageState().isStationPlaced()) {
            return false;
        }

        // Only ordinary track decisions, made before the station exists, are redirected.
        return true;
    }

    @Override
    public String getName() {
        return "VillageApproach";
    }

    @Override
    public int getPriority() {
        return 40;
    }
}
