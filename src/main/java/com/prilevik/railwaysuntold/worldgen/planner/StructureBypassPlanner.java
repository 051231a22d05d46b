package com.prilevik.railwaysuntold.worldgen.planner;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

/**
 * Plans the auto-bypass for structure avoidance.
 *
 * Design:
 * - One-shot planner: Always returns a PlannedPath with same-direction return
 * - Selects left or right bypass based on which direction is faster to clear
 * - Maintains track continuity (same direction in and out)
 */
public class StructureBypassPlanner {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Buffer distance added to bypass to ensure clearance
    private static final int EXIT_BUFFER = 10;

    // Curve radius for the bypass arcs
    private static final int BYPASS_CURVE_RADIUS = 15;

    /**
     * Plans the initial escape from a starting position facing a direction.
     *
     * @param startPos Current track position
     * @param startDir Current track direction (same direction for return)
     * @param obstacle The detected structure
     * @return A PlannedPath that curves around the structure and returns to startDir
     */
    public static PlannedPath planEscape(BlockPos startPos, Direction startDir, StructureStart obstacle) {
        // Only the structure's bounding box is used. Its pieces are not checked one by one.
        BoundingBox box = obstacle.getBoundingBox();
        return planBypassFromBox(startPos, startDir, box);
    }

    /**
     * Plans a bypass around a bounding box from a starting position and direction.
     * Always returns to the same direction for track continuity.
     */
    public static PlannedPath planBypassFromBox(BlockPos startPos, Direction startDir, BoundingBox box) {
        // Calculate lateral distance needed for each direction
        // "Left" relative to startDir heading
        int distLeft = calculateLateralDistance(startPos, startDir.getCounterClockWise(), box);
        // Each distance counts the blocks still needed to get past the box on that side. Zero or
        // less means that side is already clear.
        int distRight = calculateLateralDistance(startPos, startDir.getClockWise(), box);

        LOGGER.debug("[STRUCTURE-BYPASS] From {} heading {}: distLeft={}, distRight={}",
            startPos, startDir, distLeft, distRight);

        // Choose the shorter path
        boolean goLeft;
        int bypassDistance;  // Total lateral distance to travel

        // Tie-breaking differs between the two branches. When both sides are clear, a tie picks
        // right because the test is strict. When both sides need travel, a tie picks left because
        // the test is <=.
        if (distLeft <= 0 && distRight <= 0) {
            // Already laterally clear - use the side with more clearance (more negative value)
            goLeft = distLeft < distRight;
            bypassDistance = EXIT_BUFFER;  // Just add buffer
            LOGGER.info("[STRUCTURE-BYPASS] Already laterally clear, going {} with buffer", goLeft ? "LEFT" : "RIGHT");
        } else if (distLeft <= 0) {
            // Left already clear
            goLeft = true;
            bypassDistance = EXIT_BUFFER;
        } else if (distRight <= 0) {
            // Right already clear
            goLeft = false;
            bypassDistance = EXIT_BUFFER;
        } else {
            // Both need positive distances - choose shorter
            goLeft = distLeft <= distRight;
            // For example, distLeft 12 and distRight 20 pick left, giving 12 + 10 = 22 blocks.
            bypassDistance = (goLeft ? distLeft : distRight) + EXIT_BUFFER;
        }

        LOGGER.info("[STRUCTURE-BYPASS] Bypassing {} from {} (distance: {} blocks)",
            goLeft ? "LEFT" : "RIGHT", startPos, bypassDistance);

        // Build path segments: curve -> straight -> curve -> (return to startDir)
        List<PathSegment> segments = new ArrayList<>();

        // Segment 1: First curve away from structure
        // 90° arc changes direction, curving away from the structure
        CurveSegment curve1 = new CurveSegment(startPos, startDir, BYPASS_CURVE_RADIUS, goLeft, 0);
        segments.add(curve1);

        BlockPos afterCurve1 = CreateTrackUtil.calculateCurveEndpoint(
            startPos, startDir, goLeft, 90, BYPASS_CURVE_RADIUS, 0);
        // After the first 90° arc, the heading is perpendicular to startDir, on the chosen side.
        Direction afterCurve1Dir = goLeft ? startDir.getCounterClockWise() : startDir.getClockWise();

        // Segment 2: Straight section to clear the structure
        // Calculate straight length based on bypass distance minus what curves provide
        int straightDistance = Math.max(16, bypassDistance - BYPASS_CURVE_RADIUS);
        // The arc is taken to cover one radius of the sideways travel, and the straight covers the
        // rest, but never less than 16 blocks. For example, bypassDistance 40 gives 25, while the
        // buffer-only value 10 gives 16.
        BlockPos afterStraight = afterCurve1.relative(afterCurve1Dir, straightDistance);
        segments.add(new BezierSegment(afterCurve1, afterCurve1Dir, afterStraight, afterCurve1Dir));

        // Segment 3: Second curve back to original direction
        boolean turnBack = !goLeft;  // Opposite turn to return to original heading
        CurveSegment curve2 = new CurveSegment(afterStraight, afterCurve1Dir, BYPASS_CURVE_RADIUS, turnBack, 0);
        segments.add(curve2);

        // Calculate final position after second curve
        BlockPos finalPos = CreateTrackUtil.calculateCurveEndpoint(
            afterStraight, afterCurve1Dir, turnBack, 90, BYPASS_CURVE_RADIUS, 0);

        LOGGER.info("[STRUCTURE-BYPASS] Planned bypass: {} -> {} -> {} -> {} (back to heading {})",
            startPos, afterCurve1, afterStraight, finalPos, startDir);

        return PlannedPath.structureEscape(segments, finalPos, startDir);
    }

    /**
     * Calculate how far we need to travel in a given direction to clear the structure.
     * Returns zero or negative if already clear.
     */
    private static int calculateLateralDistance(BlockPos current, Direction direction, BoundingBox box) {
        int cx = current.getX();
        int cz = current.getZ();

        // The +1 makes a track standing on the box's edge column still need one block. For
        // example, x=100 going EAST past maxX=110 gives 11, and x=120 gives -9.
        return switch (direction) {
            // Going EAST (+X): need to pass box maxX
            case EAST -> box.maxX() - cx + 1;
            // Going WEST (-X): need to pass box minX
            case WEST -> cx - box.minX() + 1;
            // Going SOUTH (+Z): need to pass box maxZ
            case SOUTH -> box.maxZ() - cz + 1;
            // Going NORTH (-Z): need to pass box minZ
            case NORTH -> cz - box.minZ() + 1;
            // Vertical directions give 0, which callers treat as already clear.
            default -> 0;
        };
    }
}
