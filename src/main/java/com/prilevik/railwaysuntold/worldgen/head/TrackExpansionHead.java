package com.prilevik.railwaysuntold.worldgen.head;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.state.CurveTrackingState;
import com.prilevik.railwaysuntold.worldgen.head.state.LoopDetectionState;
import com.prilevik.railwaysuntold.worldgen.head.state.VillageTargetingState;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * One growing end of the railway. It holds where the track ends and which way it goes, its curve,
 * branch and village history, and the planner/approach states the placement rules use. The
 * orchestrator moves it after each placed segment; {@link HeadSaveData} is its saved form and
 * {@link #fromSaveData} restores it.
 *
 * <p>{@link #getDirection()} is always cardinal: while the head travels diagonally
 * ({@link #isDiagonal()}) it is the cardinal the head will exit the diagonal to.
 */
public class TrackExpansionHead {

    private final UUID headId;
    @Nullable private UUID parentHeadId;
    private final int headNumber;
    private int branchDepth;

    private BlockPos position;
    private Direction direction;
    private final Direction initialDirection;
    private boolean complete;
    private BlockPos outwardOrigin;

    private final CurveTrackingState curveState = new CurveTrackingState();

    private int blocksSinceLastBranch;
    private final List<UUID> childBranchIds = new ArrayList<>();
    @Nullable private BlockPos branchOriginPos;
    @Nullable private Direction parentTrackDirection;

    private boolean paused;
    private long pausedAtTime;
    private int torchPlacementOffset;
    private int blocksSinceLastEvent;
    private int blocksSinceLastLateral;
    @Nullable private DiagonalDirection diagonalHeading;

    private final VillageTargetingState villageState = new VillageTargetingState();
    private final TerrainPlanState terrainPlanState = new TerrainPlanState();
    private final CustomTargetApproachState customTargetState = new CustomTargetApproachState();
    private final LoopDetectionState loopDetection = new LoopDetectionState();
    private final HeadContext context;

    public TrackExpansionHead(UUID headId, int headNumber, BlockPos position, Direction direction) {
        this(headId, headNumber, position, direction, direction);
    }

    public TrackExpansionHead(UUID headId, int headNumber, BlockPos position, Direction direction,
                              Direction initialDirection) {
        this.headId = headId;
        this.headNumber = headNumber;
        this.position = position.immutable();
        this.direction = direction;
        this.initialDirection = initialDirection;
        this.outwardOrigin = this.position;
        this.context = new HeadContext(headId);
        this.loopDetection.recordPosition(this.position);
    }

    /**
     * A child head that branches off {@code parent} at {@code origin} toward {@code branchDirection};
     * it records the parent's travel direction and is one level deeper.
     */
    public static TrackExpansionHead branchOf(TrackExpansionHead parent, UUID headId, int headNumber,
                                              BlockPos origin, Direction branchDirection) {
        TrackExpansionHead child = new TrackExpansionHead(headId, headNumber, origin, branchDirection, branchDirection);
        child.parentHeadId = parent.headId;
        child.branchDepth = parent.branchDepth + 1;
        child.branchOriginPos = origin.immutable();
        child.parentTrackDirection = parent.direction;
        parent.childBranchIds.add(headId);
        parent.blocksSinceLastBranch = 0;
        return child;
    }

    /** Rebuilds a head from its saved form (the reverse of {@link HeadSaveData#fromHead}). */
    public static TrackExpansionHead fromSaveData(HeadSaveData data) {
        HeadSaveData.Core core = data.core();
        TrackExpansionHead head = new TrackExpansionHead(core.headId(), core.headNumber(), core.position(),
            core.direction(), core.initialDirection());
        head.parentHeadId = core.parentHeadId().orElse(null);
        head.branchDepth = core.branchDepth();
        head.complete = core.complete();
        head.outwardOrigin = core.originPos().orElse(head.position);

        HeadSaveData.CurveState curve = data.curve();
        head.curveState.restore(curve.blocksSinceLastCurve(), curve.previousCurveDirection(),
            curve.priorCurveDirection(), curve.lastPlacementWasEmergencyCurve());

        HeadSaveData.Branching branching = data.branching();
        head.blocksSinceLastBranch = branching.blocksSinceLastBranch();
        head.childBranchIds.addAll(branching.childBranchIds());
        head.branchOriginPos = branching.branchOriginPos().orElse(null);
        head.parentTrackDirection = branching.parentTrackDirection().orElse(null);

        head.villageState.restore(data.village(), data.runway());

        head.paused = data.pause().paused();
        head.pausedAtTime = data.pause().pausedAtTime();
        head.torchPlacementOffset = data.misc().torchPlacementOffset();
        head.blocksSinceLastEvent = data.misc().blocksSinceLastEvent();
        head.diagonalHeading = data.misc().diagonalHeading().orElse(null);
        return head;
    }

    // ---- movement (the orchestrator calls these after a placed segment) ---------------------

    /**
     * The head laid track and now ends at {@code newPosition} facing {@code newDirection}
     * (cardinal; the exit cardinal while diagonal). Counts the blocks laid and records the position
     * for loop detection.
     */
    public void advanceTo(BlockPos newPosition, Direction newDirection, @Nullable DiagonalDirection newDiagonal,
                          int blocksLaid) {
        this.position = newPosition.immutable();
        this.direction = newDirection;
        this.diagonalHeading = newDiagonal;
        int laid = Math.max(0, blocksLaid);
        this.blocksSinceLastBranch += laid;
        this.blocksSinceLastEvent += laid;
        this.blocksSinceLastLateral += laid;
        this.loopDetection.recordPosition(this.position);
    }

    /** Record a curve just laid (after {@link #advanceTo}). */
    public void recordCurve(CurveTrackingState.CurveDirection turn, boolean emergency) {
        curveState.recordCurve(turn, emergency);
    }

    /** Record non-curve track just laid. */
    public void recordStraight(int blocks) {
        curveState.recordStraight(blocks);
    }

    /** Record a sideways shift (lateral bezier or S-curve) just laid. */
    public void recordLateral() {
        blocksSinceLastLateral = 0;
    }

    public void resetBlocksSinceLastEvent() {
        blocksSinceLastEvent = 0;
    }

    public void markComplete() {
        this.complete = true;
    }

    public void pause(long gameTime) {
        this.paused = true;
        this.pausedAtTime = gameTime;
    }

    /** Give the head a custom target: it steers there and neither branches nor targets villages. */
    public void setCustomTarget(BlockPos target) {
        customTargetState.setTargetPos(target);
    }

    // ---- loop guard ---------------------------------------------------------------------------

    public boolean wouldCreateLoop(BlockPos target) {
        return loopDetection.wouldCreateLoop(target);
    }

    public void clearVisitedHistory() {
        loopDetection.clear();
    }

    // ---- getters ------------------------------------------------------------------------------

    public UUID getHeadId() {
        return headId;
    }

    @Nullable
    public UUID getParentHeadId() {
        return parentHeadId;
    }

    public int getHeadNumber() {
        return headNumber;
    }

    public int getBranchDepth() {
        return branchDepth;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Direction getDirection() {
        return direction;
    }

    public Direction getInitialDirection() {
        return initialDirection;
    }

    public boolean isComplete() {
        return complete;
    }

    /** Where the head started going outward (never null). */
    public BlockPos getOutwardOrigin() {
        return outwardOrigin;
    }

    public int getBlocksSinceLastCurve() {
        return curveState.getBlocksSinceLastCurve();
    }

    public CurveTrackingState.CurveDirection getPreviousCurveDirection() {
        return curveState.getPreviousCurveDirection();
    }

    public CurveTrackingState.CurveDirection getPriorCurveDirection() {
        return curveState.getPriorCurveDirection();
    }

    public boolean wasLastPlacementEmergencyCurve() {
        return curveState.wasLastPlacementEmergencyCurve();
    }

    public int getBlocksSinceLastBranch() {
        return blocksSinceLastBranch;
    }

    public Collection<UUID> getChildBranchIds() {
        return Collections.unmodifiableList(childBranchIds);
    }

    @Nullable
    public BlockPos getBranchOriginPos() {
        return branchOriginPos;
    }

    @Nullable
    public Direction getParentTrackDirection() {
        return parentTrackDirection;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getPausedAtTime() {
        return pausedAtTime;
    }

    public int getTorchPlacementOffset() {
        return torchPlacementOffset;
    }

    public int getBlocksSinceLastEvent() {
        return blocksSinceLastEvent;
    }

    public int getBlocksSinceLastLateral() {
        return blocksSinceLastLateral;
    }

    @Nullable
    public DiagonalDirection getDiagonalHeading() {
        return diagonalHeading;
    }

    public boolean isDiagonal() {
        return diagonalHeading != null;
    }

    public VillageTargetingState getVillageState() {
        return villageState;
    }

    public TerrainPlanState getTerrainPlanState() {
        return terrainPlanState;
    }

    public CustomTargetApproachState getCustomTargetState() {
        return customTargetState;
    }

    public boolean hasCustomTarget() {
        return customTargetState.hasTarget();
    }

    /** Custom-target heads don't target villages. */
    public boolean isVillageTargetingDisabled() {
        return customTargetState.isVillageTargetingDisabled();
    }

    /** Custom-target heads don't branch. */
    public boolean isBranchingDisabled() {
        return customTargetState.isBranchingDisabled();
    }

    public HeadContext context() {
        return context;
    }

    @Override
    public String toString() {
        return "Head#" + headNumber + "@" + position.toShortString() + " " + direction
            + (diagonalHeading != null ? "/" + diagonalHeading : "") + (complete ? " complete" : "");
    }
}
