package com.prilevik.railwaysuntold.worldgen.placement;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;
import com.prilevik.railwaysuntold.worldgen.planner.PathExecutionState;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

/**
 * One placement step chosen for a head: what kind of track to lay, where it starts and where it
 * ends. Rules and deciders create decisions through the static factories; the constraint services
 * may shorten them; the orchestrator places them and moves the head to {@link #getEndpoint}.
 *
 * <p>Positions are track positions: a segment's end is the next segment's start.
 */
public final class PlacementDecision {

    /** The kind of placement. DEFER waits (optionally for chunks), INVALID stops the head. */
    public enum Type {
        STRAIGHT, CURVE, BEZIER, TUNNEL, BRIDGE, ELEVATED_TUNNEL, SCURVE_45, STATION, BRANCH,
        DIAGONAL_ENTRY, DIAGONAL_EXIT, DIAGONAL_STRAIGHT, INVALID, DEFER
    }

    /**
     * Serves as both sin 45° and cos 45°, which are equal, so every "1.0 - SIN_45" below stands
     * for 1 − cos 45°.
     */
    private static final double SIN_45 = Math.sin(Math.PI / 4);

    private final Type type;
    @Nullable private final BlockPos start;
    @Nullable private final BlockPos end;
    private final int distance;
    private final int elevationChange;
    @Nullable private final Direction direction;
    @Nullable private final TerrainScanner.TerrainScan scan;
    @Nullable private final CurveParameterDecider.CurveParameters curveParams;
    private final int scurve45Radius;
    private final int scurve45DiagonalLength;
    private final boolean scurve45ShiftLeft;
    @Nullable private final DiagonalDirection diagonal;
    @Nullable private final Direction branchDirection;
    private final boolean exemptFromStructureAvoidance;
    private final Set<ChunkPos> deferredChunks;
    /** The path whose segment this decision carries out (its cursor has moved past it), or null. */
    @Nullable private PathExecutionState path;
    /** The heading a bezier leaves in when it turns (a free-form turn), or null when it keeps {@link #direction}. */
    @Nullable private Direction endDirection;

    private PlacementDecision(Type type, @Nullable BlockPos start, @Nullable BlockPos end, int distance,
                              int elevationChange, @Nullable Direction direction,
                              @Nullable TerrainScanner.TerrainScan scan,
                              @Nullable CurveParameterDecider.CurveParameters curveParams,
                              int scurve45Radius, int scurve45DiagonalLength, boolean scurve45ShiftLeft,
                              @Nullable DiagonalDirection diagonal, @Nullable Direction branchDirection,
                              boolean exemptFromStructureAvoidance, Set<ChunkPos> deferredChunks) {
        this.type = type;
        // immutable() keeps a mutable position passed by the caller from moving the decision's
        // ends afterwards.
        this.start = start == null ? null : start.immutable();
        this.end = end == null ? null : end.immutable();
        this.distance = distance;
        this.elevationChange = elevationChange;
        this.direction = direction;
        this.scan = scan;
        this.curveParams = curveParams;
        this.scurve45Radius = scurve45Radius;
        this.scurve45DiagonalLength = scurve45DiagonalLength;
        this.scurve45ShiftLeft = scurve45ShiftLeft;
        this.diagonal = diagonal;
        this.branchDirection = branchDirection;
        this.exemptFromStructureAvoidance = exemptFromStructureAvoidance;
        // Every factory passes an unmodifiable set (Set.of() or a copy), so this is never null.
        this.deferredChunks = deferredChunks;
    }

    private static PlacementDecision simple(Type type, BlockPos start, BlockPos end, int distance,
                                            int elevationChange, Direction direction,
                                            TerrainScanner.TerrainScan scan) {
        // No curve parameters, S-curve fields zero, no diagonal or branch, not exempt, no awaited
        // chunks.
        return new PlacementDecision(type, start, end, distance, elevationChange, direction, scan, null,
                0, 0, false, null, null, false, Set.of());
    }

    // ---- factories -------------------------------------------------------------------------

    /** Stops the head (also used for "target reached"). */
    public static PlacementDecision invalid() {
        return simple(Type.INVALID, null, null, 0, 0, null, null);
    }

    /** Waits and tries again on a later step. */
    public static PlacementDecision defer() {
        return simple(Type.DEFER, null, null, 0, 0, null, null);
    }

    /** Waits until the given chunks have loaded; the head resumes on their chunk load. */
    public static PlacementDecision deferForChunks(Set<ChunkPos> chunks) {
        // A null set becomes empty, and the orchestrator then treats the decision as a plain DEFER
        // that waits a fixed number of steps. The copy keeps later changes to the caller's set
        // out.
        return new PlacementDecision(Type.DEFER, null, null, 0, 0, null, null, null, 0, 0, false, null, null,
                false, chunks == null ? Set.of() : Set.copyOf(chunks));
    }

    /** A flat straight of {@code distance} blocks in the head's direction. */
    public static PlacementDecision straight(BlockPos start, int distance) {
        // No end and no direction: getEndpoint takes the head's direction and runs distance
        // blocks, flat.
        return simple(Type.STRAIGHT, start, null, distance, 0, null, null);
    }

    /** A bezier from start to end (straight-in straight-out, {@code elevationChange} signed, +up). */
    public static PlacementDecision bezier(BlockPos start, BlockPos end, int distance, int elevationChange,
                                           Direction direction, TerrainScanner.TerrainScan scan) {
        return simple(Type.BEZIER, start, end, distance, elevationChange, direction, scan);
    }

    /** A bezier from start to end leaving in {@code endDirection}: a free-form turn when it differs from {@code direction}. */
    public static PlacementDecision bezier(BlockPos start, BlockPos end, int distance, int elevationChange,
                                           Direction direction, Direction endDirection, TerrainScanner.TerrainScan scan) {
        PlacementDecision decision = bezier(start, end, distance, elevationChange, direction, scan);
        // A heading equal to the start direction is stored as null, so a non-null getEndDirection
        // always means a real turn. Only this factory sets endDirection.
        decision.endDirection = endDirection == direction ? null : endDirection;
        return decision;
    }

    /** A bezier into a station entry; exempt from avoidance redirection. */
    public static PlacementDecision bezierWithExemption(BlockPos start, BlockPos end, Direction direction) {
        // Distance is the horizontal Manhattan run: start (0,64,0) and end (10,66,3) give distance
        // 13 and elevation +2. end must not be null.
        return new PlacementDecision(Type.BEZIER, start, end, horizontal(start, end), end.getY() - start.getY(),
                direction, null, null, 0, 0, false, null, null, true, Set.of());
    }

    /** A curve with the given parameters. */
    public static PlacementDecision curve(CurveParameterDecider.CurveParameters params, TerrainScanner.TerrainScan scan) {
        // Distance 0 means the length is unknown; CURVE is not shortenable, so the value is never
        // used for a cut.
        return new PlacementDecision(Type.CURVE, params.start, params.end, 0, params.elevationChange,
                params.trackDirection, scan, params, params.radius, 0, false, null, null, false, Set.of());
    }

    /** The head has arrived at a station entry and runs through it. */
    public static PlacementDecision station(BlockPos start, Direction direction) {
        return simple(Type.STATION, start, null, 0, 0, direction, null);
    }

    /** A sloped tunnel bezier from start to end. */
    public static PlacementDecision elevatedTunnel(BlockPos start, BlockPos end, int length, int elevationChange,
                                                   Direction direction, TerrainScanner.TerrainScan scan) {
        return simple(Type.ELEVATED_TUNNEL, start, end, length, elevationChange, direction, scan);
    }

    /** A flat tunnel straight of {@code length} blocks. */
    public static PlacementDecision tunnel(BlockPos start, Direction direction, int length,
                                           TerrainScanner.TerrainScan scan) {
        // The end is filled in here, so getEndpoint returns it directly and never recomputes it
        // from distance.
        return simple(Type.TUNNEL, start, start.relative(direction, length), length, 0, direction, scan);
    }

    /** A bridge (a bezier that gets decking and piers) from start to end. */
    public static PlacementDecision bridge(BlockPos start, BlockPos end, int distance, int elevationChange,
                                           Direction direction, TerrainScanner.TerrainScan scan) {
        return simple(Type.BRIDGE, start, end, distance, elevationChange, direction, scan);
    }

    /** A 45° S-curve: shifts sideways by a diagonal run of {@code diagonalLength} and leaves in {@code direction}. */
    public static PlacementDecision scurve45(BlockPos start, Direction direction, int radius, int diagonalLength,
                                             boolean shiftLeft, int elevationChange, TerrainScanner.TerrainScan scan) {
        return new PlacementDecision(Type.SCURVE_45, start, null, 0, elevationChange, direction, scan, null,
                radius, diagonalLength, shiftLeft, null, null, false, Set.of());
    }

    /** A branch junction: the main line continues {@code distance} blocks, a child head leaves toward {@code branchDirection}. */
    public static PlacementDecision branch(BlockPos start, Direction direction, Direction branchDirection, int distance) {
        return new PlacementDecision(Type.BRANCH, start, null, distance, 0, direction, null, null, 0, 0, false,
                null, branchDirection, false, Set.of());
    }

    /** A diagonal straight of {@code length} diagonal steps. */
    public static PlacementDecision diagonalStraight(BlockPos start, DiagonalDirection diagonal, int length,
                                                     int elevationChange, TerrainScanner.TerrainScan scan) {
        // Each of the length steps moves by the diagonal's step on both X and Z. The stored
        // distance counts steps, not blocks.
        BlockPos end = start.offset(diagonal.getStepX() * length, elevationChange, diagonal.getStepZ() * length);
        return new PlacementDecision(Type.DIAGONAL_STRAIGHT, start, end, length, elevationChange, null, scan, null,
                0, 0, false, diagonal, null, false, Set.of());
    }

    /** A 45° curve from the cardinal {@code direction} onto {@code diagonal}. */
    public static PlacementDecision diagonalEntry(BlockPos start, Direction direction, DiagonalDirection diagonal,
                                                  int radius, int elevationChange, TerrainScanner.TerrainScan scan) {
        // The direction is the cardinal the head enters on. The end comes from the same arc math
        // as the exit.
        BlockPos end = transitionEnd(start, direction, diagonal, radius, elevationChange);
        return new PlacementDecision(Type.DIAGONAL_ENTRY, start, end, 0, elevationChange, direction, scan, null,
                radius, 0, false, diagonal, null, false, Set.of());
    }

    /** A 45° curve from {@code diagonal} back onto the cardinal {@code exitCardinal}. */
    public static PlacementDecision diagonalExit(BlockPos start, DiagonalDirection diagonal, Direction exitCardinal,
                                                 int radius, int elevationChange, TerrainScanner.TerrainScan scan) {
        // Stores the exit cardinal as the direction, so the head leaves on the cardinal once the
        // arc is laid.
        BlockPos end = transitionEnd(start, exitCardinal, diagonal, radius, elevationChange);
        return new PlacementDecision(Type.DIAGONAL_EXIT, start, end, 0, elevationChange, exitCardinal, scan, null,
                radius, 0, false, diagonal, null, false, Set.of());
    }

    /**
     * End of a 45° arc of the given radius between a cardinal and a diagonal containing it: the
     * chord runs r·sin45 along the cardinal and r·(1−cos45) to the diagonal's other side (the arc is
     * the same for entry and, reversed, for exit).
     */
    private static BlockPos transitionEnd(BlockPos start, Direction cardinal, DiagonalDirection diagonal,
                                          int radius, int elevationChange) {
        // Radius 10 gives along = round(7.07) = 7 and side = round(2.93) = 3.
        int along = (int) Math.round(radius * SIN_45);
        int side = (int) Math.round(radius * (1.0 - SIN_45));
        // The diagonal minus the cardinal leaves only the sideways unit. With cardinal (1,0) and a
        // diagonal stepping (1,1), this is (0,1), so radius 10 ends at start + (7, elev, 3).
        int sideX = diagonal.getStepX() - cardinal.getStepX();
        int sideZ = diagonal.getStepZ() - cardinal.getStepZ();
        return start.offset(cardinal.getStepX() * along + sideX * side, elevationChange,
                cardinal.getStepZ() * along + sideZ * side);
    }

    private static int horizontal(BlockPos a, BlockPos b) {
        return Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ());
    }

    // ---- accessors -------------------------------------------------------------------------

    public void fromPath(PathExecutionState path) {
        this.path = path;
    }

    @Nullable
    public PathExecutionState getPath() {
        return path;
    }

    public Type getType() {
        return type;
    }

    @Nullable
    public BlockPos getStart() {
        return start;
    }

    /** The explicit end position, or null when the end follows from distance/direction ({@link #getEndpoint}). */
    @Nullable
    public BlockPos getEnd() {
        return end;
    }

    /**
     * Where the head ends up after this decision when it starts at {@code current} facing {@code dir};
     * null for DEFER/INVALID/STATION (no geometry known here).
     */
    @Nullable
    public BlockPos getEndpoint(BlockPos current, Direction dir) {
        // An explicit end always wins over distance and direction.
        if (end != null) return end;
        BlockPos from = start != null ? start : current;
        Direction facing = direction != null ? direction : dir;
        // Without a position or a facing the endpoint can't be derived.
        if (from == null || facing == null) return null;
        return switch (type) {
            // A distance of 0 or less means no known end. The elevation is applied as a plain
            // vertical offset at the far end.
            case STRAIGHT, TUNNEL, BRANCH -> distance > 0 ? from.relative(facing, distance).above(elevationChange) : null;
            case SCURVE_45 -> scurve45End(from, facing);
            // BEZIER, CURVE, BRIDGE and the diagonal types always carry an explicit end. STATION,
            // DEFER and INVALID land here and give null.
            default -> null;
        };
    }

    /** S-curve end: two 45° arcs (entry and exit) with a diagonal run between them. */
    private BlockPos scurve45End(BlockPos from, Direction facing) {
        // The side is relative to facing: counter-clockwise when shifting left, clockwise
        // otherwise.
        Direction side = scurve45ShiftLeft ? facing.getCounterClockWise() : facing.getClockWise();
        int along = (int) Math.round(scurve45Radius * SIN_45);
        int offside = (int) Math.round(scurve45Radius * (1.0 - SIN_45));
        // Both arcs advance `along` forward and `offside` sideways, and the diagonal run adds its
        // length to each axis. Radius 10 with a run of 4 gives along 7, offside 3, forward 18,
        // lateral 10.
        int forward = 2 * along + scurve45DiagonalLength;
        int lateral = 2 * offside + scurve45DiagonalLength;
        return from.offset(facing.getStepX() * forward + side.getStepX() * lateral, elevationChange,
                facing.getStepZ() * forward + side.getStepZ() * lateral);
    }

    /** Length in blocks along the track; 0 or less means unknown. */
    public int getDistance() {
        return distance;
    }

    /** Travel direction at the start (null for decisions that take the head's direction). */
    @Nullable
    public Direction getDirection() {
        return direction;
    }

    /** The heading a turning bezier leaves in, or null when the decision keeps its direction. */
    @Nullable
    public Direction getEndDirection() {
        return endDirection;
    }

    /** Signed height change from start to end, + is up. */
    public int getElevationChange() {
        return elevationChange;
    }

    @Nullable
    public TerrainScanner.TerrainScan getScan() {
        return scan;
    }

    @Nullable
    public CurveParameterDecider.CurveParameters getCurveParams() {
        return curveParams;
    }

    /** Radius of an S-curve, or of a diagonal entry/exit arc. */
    public int getScurve45Radius() {
        return scurve45Radius;
    }

    public int getScurve45DiagonalLength() {
        return scurve45DiagonalLength;
    }

    public boolean isScurve45ShiftLeft() {
        return scurve45ShiftLeft;
    }

    /** Diagonal heading of a diagonal straight, entry or exit. */
    @Nullable
    public DiagonalDirection getDiagonal() {
        return diagonal;
    }

    @Nullable
    public Direction getBranchDirection() {
        return branchDirection;
    }

    public boolean isExemptFromStructureAvoidance() {
        return exemptFromStructureAvoidance;
    }

    /** Chunks a DEFER waits for (empty for a plain defer). */
    public Set<ChunkPos> getDeferredChunks() {
        return deferredChunks;
    }

    /** Straight-run decisions can be cut short by the boundary constraint. */
    public boolean canShorten() {
        return switch (type) {
            // Only types whose end lies straight ahead of the start along one facing can be cut to
            // a shorter run.
            case STRAIGHT, TUNNEL, BEZIER, BRIDGE, ELEVATED_TUNNEL -> true;
            default -> false;
        };
    }

    /**
     * The same kind of segment ending {@code allowedDistance} blocks from {@code currentPos} along
     * {@code dir}, with its height change scaled to the shorter run.
     */
    public PlacementDecision shorten(BlockPos currentPos, Direction dir, int allowedDistance,
                                     TerrainScanner.TerrainScan scan) {
        if (!canShorten()) return this;
        BlockPos from = start != null ? start : currentPos;
        Direction facing = direction != null ? direction : dir;
        BlockPos fullEnd = getEndpoint(from, facing);
        // Without a derivable end, the stored distance is the full run.
        int fullRun = fullEnd == null ? distance : horizontal(from, fullEnd);
        // Returned unchanged when the run already fits.
        if (fullRun <= allowedDistance) return this;
        // The height change scales with the kept run and rounds to nearest. +6 over 30 blocks cut
        // to 10 gives round(2.0) = 2; cut to 7 it gives round(1.4) = 1.
        int elev = fullRun > 0 ? (int) Math.round((double) elevationChange * allowedDistance / fullRun) : 0;
        // The shortened end always lies straight along facing. A sideways offset or a turn
        // (endDirection) of the original is not carried over. The new decision also has no path
        // and no structure-avoidance exemption.
        BlockPos newEnd = from.relative(facing, allowedDistance).above(elev);
        return switch (type) {
            case STRAIGHT -> straight(from, allowedDistance);
            // Tunnels stay flat, so the scaled elevation is dropped.
            case TUNNEL -> tunnel(from, facing, allowedDistance, scan);
            case BRIDGE -> bridge(from, newEnd, allowedDistance, elev, facing, scan);
            case ELEVATED_TUNNEL -> elevatedTunnel(from, newEnd, allowedDistance, elev, facing, scan);
            // Only BEZIER reaches here. A cut bezier with no height left is laid as a plain
            // straight.
            default -> elev == 0 && newEnd.getY() == from.getY()
                ? straight(from, allowedDistance)
                : bezier(from, newEnd, allowedDistance, elev, facing, scan);
        };
    }

    @Override
    public String toString() {
        // Null, zero and empty fields are left out to keep log lines short.
        return "PlacementDecision{" + type + (start != null ? " start=" + start.toShortString() : "")
            + (end != null ? " end=" + end.toShortString() : "")
            + (distance > 0 ? " dist=" + distance : "")
            + (elevationChange != 0 ? " elev=" + elevationChange : "")
            + (direction != null ? " dir=" + direction : "")
            + (diagonal != null ? " diag=" + diagonal : "")
            + (!deferredChunks.isEmpty() ? " chunks=" + deferredChunks.size() : "") + "}";
    }
}
