package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.safetyzone.data.SafetyZone;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.AvoidanceCurveCalculator;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Avoidance strategy that calculates curves around safetyzones.
 */
public final class SafetyZoneAvoidanceStrategy implements AvoidanceStrategy {

    private static final int PRIORITY = 4;
    private static final int BUFFER = 5;

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public Optional<PlacementDecision> apply(AvoidanceContext context) {
        SafetyZoneSavedData safetyZoneData = SafetyZoneSavedData.get(context.level());
        SafetyZone safetyZoneAhead = safetyZoneData.getZoneAt(context.destPos());
        if (safetyZoneAhead == null) {
            return Optional.empty();
        }

        return calculateSafetyZoneAvoidance(context, safetyZoneAhead);
    }

    private Optional<PlacementDecision> calculateSafetyZoneAvoidance(AvoidanceContext context,
                                                                      SafetyZone zone) {
        BlockPos minCorner = zone.getMinCorner();
        BlockPos maxCorner = zone.getMaxCorner();

        net.minecraft.world.level.levelgen.structure.BoundingBox obstacleBox =
                new net.minecraft.world.level.levelgen.structure.BoundingBox(
                        minCorner.m_123341_() - BUFFER, minCorner.m_123342_() - 10, minCorner.m_123343_() - BUFFER,
                        maxCorner.m_123341_() + BUFFER, maxCorner.m_123342_() + 20, maxCorner.m_123343_() + BUFFER);

        return AvoidanceCurveCalculator.findCurveAroundObstacleBothDirections(
                context.level(), context.currentPos(), context.expandDir(),
                obstacleBox, context.scan(), "safety zone '" + zone.getName() + "'");
    }
}
