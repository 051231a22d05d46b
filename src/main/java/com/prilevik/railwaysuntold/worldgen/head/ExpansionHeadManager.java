package com.prilevik.railwaysuntold.worldgen.head;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.village.VillageAssignmentTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * The heads of one level's network: creates the starting pair, targeted and branch heads, hands
 * out head numbers, gives new heads a village to go for, and saves/restores them through
 * {@link TrackPlacementSavedData}.
 *
 * <p>Heads 1 and 2 of a network are its primary pair, leaving the starting track in opposite
 * directions.
 */
public class ExpansionHeadManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Half length of the starting track along its axis: the starting heads begin this far from the
     * generator block, at the ends of the track the starting train stands on.
     */
    public static final int STARTING_TRACK_HALF_LENGTH = 16;

    private final ServerLevel level;
    private final RailwaysUntoldConfig config;
    private final Map<UUID, TrackExpansionHead> heads = new LinkedHashMap<>();
    private int nextHeadNumber = 1;

    public ExpansionHeadManager(ServerLevel level, RailwaysUntoldConfig config) {
        this.level = level;
        this.config = config;
    }

    /** Starts the network at {@code pos}: the starting pair of heads (see {@link #createNewStartingHeads}). */
    public void initializeHeads(BlockPos pos, Direction direction, ServerLevel level,
                                RailwaysUntoldConfig config, VillageAssignmentTracker villageTracker) {
        List<TrackExpansionHead> created = createNewStartingHeads(pos, direction, level, config, villageTracker);
        LOGGER.info("[TRACK-HEADS] Network started at {} going {}: {} heads", pos.toShortString(), direction, created.size());
    }

    /**
     * Two heads leaving the starting track at {@code pos} along {@code direction}'s axis, one each
     * way; each is given a village to aim for.
     */
    public List<TrackExpansionHead> createNewStartingHeads(BlockPos pos, Direction direction, ServerLevel level,
                                                           RailwaysUntoldConfig config,
                                                           VillageAssignmentTracker villageTracker) {
        List<TrackExpansionHead> created = new ArrayList<>();
        for (Direction dir : new Direction[] {direction, direction.getOpposite()}) {
            BlockPos start = pos.relative(dir, STARTING_TRACK_HALF_LENGTH);
            TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), nextHeadNumber++, start, dir);
            heads.put(head.getHeadId(), head);
            villageTracker.registerHeadAngle(head.getHeadId(), bearing(dir), true);
            assignVillage(head, level, config);
            created.add(head);
        }
        return created;
    }

    /**
     * A head leaving {@code start} toward {@code target} (along {@code direction}'s axis, on the
     * side of the target). It steers to the target, doesn't branch and doesn't target villages.
     */
    public TrackExpansionHead createTargetedHead(BlockPos start, BlockPos target, Direction direction,
                                                 ServerLevel level) {
        Direction toward = facingToward(start, target, direction);
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), nextHeadNumber++,
            start.relative(toward, STARTING_TRACK_HALF_LENGTH), toward);
        head.setCustomTarget(target);
        heads.put(head.getHeadId(), head);
        LOGGER.info("[TRACK-HEADS] Head {} targets {} from {} going {}", head.getHeadNumber(),
            target.toShortString(), head.getPosition().toShortString(), toward);
        return head;
    }

    /** Compass bearing of a direction in degrees (east 0, south 90), as heads register their angle. */
    static double bearing(Direction dir) {
        return Math.toDegrees(Math.atan2(dir.getStepZ(), dir.getStepX()));
    }

    /** The direction on {@code axisOf}'s axis that points at the target. */
    static Direction facingToward(BlockPos from, BlockPos target, Direction axisOf) {
        int delta = axisOf.getAxis() == Direction.Axis.X
            ? target.getX() - from.getX()
            : target.getZ() - from.getZ();
        int step = axisOf.getAxis() == Direction.Axis.X ? axisOf.getStepX() : axisOf.getStepZ();
        return delta * step < 0 ? axisOf.getOpposite() : axisOf;
    }

    /** A child head branching off {@code parent} at {@code origin} toward {@code branchDirection}. */
    public TrackExpansionHead createBranchHead(TrackExpansionHead parent, BlockPos origin, Direction branchDirection) {
        TrackExpansionHead child = TrackExpansionHead.branchOf(parent, UUID.randomUUID(), nextHeadNumber++,
            origin, branchDirection);
        heads.put(child.getHeadId(), child);
        VillageTargetingSavedData.get(level).getAssignmentTracker()
            .registerHeadAngle(child.getHeadId(), bearing(branchDirection), false);
        assignVillage(child, level, config);
        LOGGER.info("[TRACK-HEADS] Head {} branches off head {} at {} going {}", child.getHeadNumber(),
            parent.getHeadNumber(), origin.toShortString(), branchDirection);
        return child;
    }

    /** Drops the head's village and gives it the next one (the village rule's reassigner). */
    public void reassignVillage(TrackExpansionHead head, ServerLevel level, RailwaysUntoldConfig config) {
        VillageHeadAssigner.reassignVillage(head, level, config);
    }

    private void assignVillage(TrackExpansionHead head, ServerLevel level, RailwaysUntoldConfig config) {
        VillageHeadAssigner.assignVillage(head, level, config);
    }

    /** Heads still growing. */
    public List<TrackExpansionHead> getActiveHeads() {
        List<TrackExpansionHead> active = new ArrayList<>();
        for (TrackExpansionHead head : heads.values()) {
            if (!head.isComplete()) active.add(head);
        }
        return active;
    }

    /** Every head, finished or not. */
    public Collection<TrackExpansionHead> getAllHeads() {
        return List.copyOf(heads.values());
    }

    @Nullable
    public TrackExpansionHead getHead(UUID headId) {
        return heads.get(headId);
    }

    /** Writes every head and the head counter into the saved data. */
    public void saveState(TrackPlacementSavedData savedData) {
        List<HeadSaveData> saved = new ArrayList<>();
        Map<UUID, BlockPos> targets = new LinkedHashMap<>();
        for (TrackExpansionHead head : heads.values()) {
            saved.add(HeadSaveData.fromHead(head));
            if (head.hasCustomTarget()) targets.put(head.getHeadId(), head.getCustomTargetState().getTargetPos());
        }
        savedData.setHeads(saved, nextHeadNumber);
        savedData.setCustomTargets(targets);
    }

    /** Restores the heads and head counter from the saved data, replacing what is held. */
    public void loadState(TrackPlacementSavedData savedData) {
        heads.clear();
        int highest = 0;
        for (HeadSaveData data : savedData.getHeads()) {
            TrackExpansionHead head = TrackExpansionHead.fromSaveData(data);
            BlockPos target = savedData.getCustomTarget(head.getHeadId());
            if (target != null) head.setCustomTarget(target);
            heads.put(head.getHeadId(), head);
            highest = Math.max(highest, head.getHeadNumber());
        }
        nextHeadNumber = Math.max(savedData.getNextHeadNumber(), highest + 1);
        if (!heads.isEmpty()) {
            LOGGER.info("[TRACK-HEADS] Restored {} heads ({} active)", heads.size(), getActiveHeads().size());
        }
    }

    /** Releases a finished head's village claim. */
    public void onHeadRetired(TrackExpansionHead head) {
        VillageTargetingSavedData villages = VillageTargetingSavedData.get(level);
        villages.getAssignmentTracker().unassignHead(head.getHeadId());
        villages.setDirty();
    }
}
