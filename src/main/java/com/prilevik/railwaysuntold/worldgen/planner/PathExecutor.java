package com.prilevik.railwaysuntold.worldgen.planner;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Runs the next segment of a head's active path from the head's current position.
 */
public final class PathExecutor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private PathExecutor() {}

    /**
     * Executes the state's current segment from {@code start}/{@code direction}.
     *
     * @param scan  terrain ahead, may be null (station approach)
     * @param level the level, may be null (station approach)
     * @return the placement decision, or null if there is no segment or it cannot be placed
     */
    @Nullable
    public static PlacementDecision executeNextSegment(PathExecutionState state, BlockPos start, Direction direction,
                                                       @Nullable TerrainScanner.TerrainScan scan,
                                                       @Nullable ServerLevel level) {
        PathSegment segment = state.getCurrentSegment();
        if (segment == null) {
            return null;
        }
        PlacementDecision decision = segment.execute(new PathExecutionContext(state, start, direction, scan, level));
        if (decision != null) {
            decision.fromPath(state);
        } else {
            LOGGER.debug("[PATH-EXEC] Segment {} could not be executed from {} {}", segment, start, direction);
        }
        return decision;
    }
}
