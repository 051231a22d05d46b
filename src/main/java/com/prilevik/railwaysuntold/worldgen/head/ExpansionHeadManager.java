package com.prilevik.railwaysuntold.worldgen.head;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.village.VillageAssignmentTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.ArrayList;
import java.util.HashMap;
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
    /** Branches of branches go no deeper than this: a head branches only while its depth is below it. */
    public static final int MAX_BRANCH_DEPTH = 2;
    /** Blocks of track a head lays after it started, or after its last branch, before it branches (again). */
    public static final int MIN_BLOCKS_BETWEEN_BRANCHES = 256;
    /** How far from a head a village it passes may lie for a branch to it. */
    public static final int BRANCH_VILLAGE_RADIUS = 384;
    /** Bearing separation (degrees) original heads keep from each other, and a branch from every head. */
    public static final double ORIGINAL_HEAD_SEPARATION = 90.0;
    public static final double BRANCH_SEPARATION = 30.0;

    private final ServerLevel level;
    private final RailwaysUntoldConfig config;
    private final Map<UUID, TrackExpansionHead> heads = new LinkedHashMap<>();
    private int nextHeadNumber = 1;
    /** The village each head's pending BRANCH decision leaves toward, until the junction is laid. */
    private final Map<UUID, VillageInfo> branchVillages = new HashMap<>();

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

    /**
     * Turns a level run straight on into a BRANCH junction (same length) when the head may branch
     * (not custom-targeted, not diagonal, depth under {@link #MAX_BRANCH_DEPTH}, at least
     * {@link #MIN_BLOCKS_BETWEEN_BRANCHES} since its last branch) and passes an unassigned village
     * lying more to its side than ahead, whose bearing keeps {@link #BRANCH_SEPARATION} from the
     * other heads. Any other decision is returned as it is.
     */
    public PlacementDecision branchIfPassingVillage(TrackExpansionHead head, PlacementDecision decision,
                                                    BlockPos start, Direction dir) {
        BlockPos from = decision.getStart() != null ? decision.getStart() : start;
        BlockPos end = decision.getEndpoint(from, dir);
        int run = end == null ? 0 : from.distManhattan(end);
        if ((decision.getType() != PlacementDecision.Type.STRAIGHT && decision.getType() != PlacementDecision.Type.BEZIER)
                || decision.isExemptFromStructureAvoidance() || end == null || !end.equals(from.relative(dir, run))
                || run < RailwaysUntoldConfig.getMinCurveRadius()
                || !config.ENABLE_VILLAGE_TARGETING || head.isBranchingDisabled() || head.isDiagonal()
                || head.getBranchDepth() >= MAX_BRANCH_DEPTH || head.getBlocksSinceLastBranch() < MIN_BLOCKS_BETWEEN_BRANCHES) {
            return decision;
        }
        VillageAssignmentTracker tracker = VillageTargetingSavedData.get(level).getAssignmentTracker();
        for (Direction side : new Direction[] {dir.getCounterClockWise(), dir.getClockWise()}) {
            VillageInfo village = VillageLocator.findNearestUnassignedVillage(level, from, BRANCH_VILLAGE_RADIUS,
                side, null, config);
            if (village == null) continue;
            int dx = village.center.getX() - from.getX(), dz = village.center.getZ() - from.getZ();
            int along = dx * dir.getStepX() + dz * dir.getStepZ();
            int lateral = dx * side.getStepX() + dz * side.getStepZ();
            double villageBearing = Math.toDegrees(Math.atan2(dz, dx));
            if (lateral > Math.abs(along) && !tracker.isAngleTooClose(villageBearing, head.getHeadId(),
                    ORIGINAL_HEAD_SEPARATION, BRANCH_SEPARATION, true)) {
                branchVillages.put(head.getHeadId(), village);
                return PlacementDecision.branch(from, dir, side, run);
            }
        }
        return decision;
    }

    /**
     * A child head {@code childId} branching off {@code parent}, starting at {@code origin} (where the
     * junction's branch track ends) toward {@code branchDirection}. It goes for the village the
     * parent's branch decision was made for, else for the nearest free one.
     */
    public TrackExpansionHead createBranchHead(TrackExpansionHead parent, UUID childId, BlockPos origin,
                                               Direction branchDirection) {
        TrackExpansionHead child = TrackExpansionHead.branchOf(parent, childId, nextHeadNumber++,
            origin, branchDirection);
        heads.put(child.getHeadId(), child);
        VillageInfo village = branchVillages.remove(parent.getHeadId());
        VillageTargetingSavedData.get(level).getAssignmentTracker().registerHeadAngle(child.getHeadId(),
            village != null ? Math.toDegrees(Math.atan2(village.center.getZ() - origin.getZ(),
                village.center.getX() - origin.getX())) : bearing(branchDirection), false);
        if (village == null || !VillageHeadAssigner.claimVillage(child, level, village)) {
            assignVillage(child, level, config);
        }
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
