/*
 * Turns a safety zone found at the head's destination into a placement decision. It pads the zone
 * into an obstacle box and asks AvoidanceCurveCalculator for a curve around it in either
 * direction, and it returns an empty result when no zone lies at the destination.
 */
package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.safetyzone.data.SafetyZone;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.AvoidanceCurveCalculator;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Avoidance strategy that calculates curves around safetyzones.
 */
public final class SafetyZoneAvoidanceStrategy implements AvoidanceStrategy {

    private static final int PRIORITY = 4;
    /**
     * Horizontal padding in blocks on each side of the zone's X and Z extent; vertical padding is
     * fixed at 10 below and 20 above.
     */
    private static final int BUFFER = 5;

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public Optional<PlacementDecision> apply(AvoidanceContext context) {
        SafetyZoneSavedData safetyZoneData = SafetyZoneSavedData.get(context.level());
        // Only the destination position is looked up; a null zone means there is nothing to avoid.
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

        // For a zone spanning (0,60,0) to (10,70,10), the box spans (-5,50,-5) to (15,90,15).
        BoundingBox obstacleBox =
                new BoundingBox(
                        minCorner.getX() - BUFFER, minCorner.getY() - 10, minCorner.getZ() - BUFFER,
                        maxCorner.getX() + BUFFER, maxCorner.getY() + 20, maxCorner.getZ() + BUFFER);

        return AvoidanceCurveCalculator.findCurveAroundObstacleBothDirections(
                context.level(), context.currentPos(), context.expandDir(),
                obstacleBox, context.scan(), "safety zone '" + zone.getName() + "'");
    }
}
