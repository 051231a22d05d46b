package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A 45° arc that takes a head travelling on a diagonal back onto a cardinal heading.
 * <p>
 * It is recorded as a {@link Type#CURVE}: the terrain elevation pass never sees it (it is only
 * planned by {@link DiagonalRecoveryPlanner}), and the merge pass passes curves through untouched.
 */
public class DiagonalCurveSegment extends PathSegment {
    private final DiagonalDirection diagonal;
    private final Direction exitCardinal;
    private final int radius;
    private final int elevationChange;
    private final BlockPos end;

    private DiagonalCurveSegment(BlockPos start, Direction startDirection, DiagonalDirection diagonal,
                                 Direction exitCardinal, int radius, int elevationChange) {
        super(Type.CURVE, start, startDirection);
        this.diagonal = diagonal;
        this.exitCardinal = exitCardinal;
        this.radius = radius;
        this.elevationChange = elevationChange;
        // A 45° arc ending on exitCardinal moves r·sin45 along it and r·(1-cos45) along the
        // diagonal's other component.
        int sideX = diagonal.getStepX() - exitCardinal.getStepX();
        int sideZ = diagonal.getStepZ() - exitCardinal.getStepZ();
        int along = (int) Math.round(radius * Math.sin(Math.PI / 4));
        int side = (int) Math.round(radius * (1 - Math.cos(Math.PI / 4)));
        this.end = start.offset(exitCardinal.getStepX() * along + sideX * side, elevationChange,
            exitCardinal.getStepZ() * along + sideZ * side);
    }

    /**
     * Exit from {@code diagonal} onto {@code exitCardinal}, starting at the diagonal tip.
     *
     * @param startDirection the cardinal the head is recorded under while diagonal
     */
    public static DiagonalCurveSegment exit(BlockPos tip, Direction startDirection, DiagonalDirection diagonal,
                                            Direction exitCardinal, int radius, int elevationChange) {
        return new DiagonalCurveSegment(tip, startDirection, diagonal, exitCardinal, radius, elevationChange);
    }

    @Override
    public BlockPos getEndPosition() {
        return end;
    }

    @Override
    public Direction getEndDirection() {
        return exitCardinal;
    }

    /** Arc length of the 45° arc. */
    @Override
    public int getLength() {
        return (int) Math.round(Math.PI * radius / 4.0);
    }

    @Override
    public PlacementDecision execute(PathExecutionContext ctx) {
        ctx.state().advanceToNextSegment();
        return PlacementDecision.diagonalExit(ctx.currentPos(), diagonal, exitCardinal, radius,
            elevationFrom(ctx.currentPos()), ctx.scan());
    }

    @Override
    public String toString() {
        return String.format("DiagonalExit[%s %s -> %s %s r=%d]", start, diagonal, end, exitCardinal, radius);
    }
}
