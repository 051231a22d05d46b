package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.PriorityQueue;

import net.minecraft.core.Direction;

import org.slf4j.Logger;

/**
 * Eight-way A* over the {@link TerrainCostField}, with the heading as part of the state.
 *
 * <p>The state is {@code (cell, direction-just-entered)}: a path cell carries the
 * compass direction it was stepped <em>to</em> with. A move may turn at most 90° from
 * the previous move; 45° and 90° turns pay a bend penalty and sharper turns are not
 * allowed. The special {@link #NONE} heading is the unconstrained start state: the
 * first move may go any of the eight directions.
 *
 * <p>Cost = per-edge {@link TerrainFollowCost} + bend penalty. Diagonal moves run
 * {@code √2} cell lengths. Heuristic = octile distance in blocks scaled by
 * {@link #HEURISTIC_WEIGHT} (weighted A* when the weight is above 1).
 */
public final class TerrainFollowSearch {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TerrainFollowSearch() {}

    /** Move offsets indexed by direction 0..7: E, SE, S, SW, W, NW, N, NE. */
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int DIRS = 8;
    /**
     * NONE is one past the last direction, so it serves both as the ninth heading slot of each
     * cell and as the "any direction" marker in curvatureCost.
     */
    private static final int NONE = DIRS;
    /**
     * State id = cell * 9 + heading. For example, cell 10 entered heading S (2) is state 92, and
     * state / 9 and state % 9 give back the cell and the heading.
     */
    private static final int STATES_PER_CELL = DIRS + 1;
    private static final double SQRT2 = Math.sqrt(2.0);

    /** Weighted-A* factor on the octile heuristic, read from the system property
     *  {@code railwaysuntold.tfHeuristicWeight} (default 1.0). Higher values shrink the
     *  search at the cost of route optimality. */
    private static final double HEURISTIC_WEIGHT =
            Double.parseDouble(System.getProperty("railwaysuntold.tfHeuristicWeight", "1.0"));

    /** Near-start heading commitment: within this radius of the start cell no move may
     *  point against the seeded heading (at most 90° off it), so the corridor leaves the
     *  start along the incoming direction. */
    public static final int HEADING_COMMIT_RADIUS_BLOCKS = 32;

    private static final int PROGRESS_INTERVAL = 4096;

    /**
     * Queue entry: ordered by the priority {@code f = g + h}, then by the real cost
     * {@code g}, then by the state id so the processing order is deterministic.
     */
    private record Node(double f, double g, int stateId) { }

    /** Compass direction → search ordinal 0..7 (see {@link #DX}); non-horizontal → {@link #NONE}. */
    public static int ordinalFor(Direction dir) {
        if (dir == null) return NONE;
        return switch (dir) {
            case EAST -> 0;
            case SOUTH -> 2;
            case WEST -> 4;
            case NORTH -> 6;
            default -> NONE;
        };
    }

    /** Corridor as a list of cell indices from start to goal, or {@code null} if the
     *  goal is unreachable. Unconstrained start heading. */
    public static int[] findCorridor(TerrainCostField field, TerrainFollowCost cost) {
        return findCorridor(field, cost, NONE);
    }

    /**
     * Corridor seeded with the incoming heading ({@code startDir} in 0..7; anything else
     * = unconstrained). A seeded heading keeps moves within
     * {@link #HEADING_COMMIT_RADIUS_BLOCKS} of the start from pointing against it.
     *
     * <p>If the committed search finds no corridor, the search is retried without the
     * commitment.
     */
    public static int[] findCorridor(TerrainCostField field, TerrainFollowCost cost, int startDir) {
        // Only 0..7 counts as a seeded heading. NONE or an out-of-range value searches once,
        // unconstrained.
        boolean seeded = startDir >= 0 && startDir < DIRS;
        int[] free = search(field, cost, startDir, /* commitHeading= */ seeded);
        if (free != null || !seeded) return free;
        int start = field.startCell();
        int goal = field.goalCell();
        LOGGER.warn("[TF-CORRIDOR] heading-commit fallback: no corridor with the near-start "
                + "heading commitment (startDir={}); retrying unconstrained. start=({},{}) target=({},{})",
                startDir,
                field.worldX(field.cellIx(start)), field.worldZ(field.cellIz(start)),
                field.worldX(field.cellIx(goal)), field.worldZ(field.cellIz(goal)));
        // The retry still passes startDir, so the start state keeps its heading and curvatureCost
        // still limits the first move to 90° off it; only the commit-zone check is dropped.
        return search(field, cost, startDir, /* commitHeading= */ false);
    }

    private static int[] search(TerrainCostField field, TerrainFollowCost cost, int startDir,
                                boolean commitHeading) {
        // These arrays hold one slot per (cell, heading), so a 200×200 grid needs 360,000 entries
        // each. Infinite g marks an unreached state, and cameFrom -1 ends reconstruction.
        int w = field.nx(), h = field.nz();
        int cells = w * h;
        int states = cells * STATES_PER_CELL;
        double[] g = new double[states];
        int[] cameFrom = new int[states];
        java.util.Arrays.fill(g, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(cameFrom, -1);

        int start = field.startCell();
        int goal = field.goalCell();
        int goalIx = field.cellIx(goal), goalIz = field.cellIz(goal);
        // Out-of-range headings collapse to NONE so the state id stays within the cell's nine
        // slots.
        int startDirN = (startDir >= 0 && startDir <= NONE) ? startDir : NONE;
        int startState = start * STATES_PER_CELL + startDirN;
        g[startState] = 0.0;

        boolean commit = commitHeading && startDirN < DIRS;
        // Ceiling division makes the zone cover at least the full radius: 32 blocks is 4 cells at
        // cell size 8, and 3 cells (36 blocks) at cell size 12.
        int commitCells = (HEADING_COMMIT_RADIUS_BLOCKS
                + field.cellSize() - 1) / field.cellSize();
        int startIx = field.cellIx(start), startIz = field.cellIz(start);

        // min-heap on f, then g, then state id; improved states are pushed again,
        // so outdated entries are skipped when polled.
        PriorityQueue<Node> open = new PriorityQueue<>(
                (a, b) -> {
                    int c = Double.compare(a.f, b.f);
                    if (c != 0) return c;
                    c = Double.compare(a.g, b.g);
                    if (c != 0) return c;
                    return Integer.compare(a.stateId, b.stateId);
                });
        open.add(new Node(heuristic(field, start, goalIx, goalIz), 0.0, startState));

        int bestGoalState = -1;
        long expanded = 0L;
        while (!open.isEmpty()) {
            Node top = open.poll();
            int cur = top.stateId;
            // g only ever decreases, so an entry whose g exceeds the stored value was superseded
            // by a later push.
            if (top.g > g[cur]) continue; // stale heap entry (improved since pushed)
            int cell = cur / STATES_PER_CELL;
            // Only non-stale expansions are counted, and progress is reported every 4096 of them.
            if (++expanded % PROGRESS_INTERVAL == 0) {
                TerrainFollowProgress.progress(expanded,
                        field.worldX(field.cellIx(cell)), field.worldZ(field.cellIz(cell)));
            }
            // The goal matches on cell alone, whatever the heading it was entered with. The first
            // goal state polled ends the search.
            if (cell == goal) {
                bestGoalState = cur;
                break;
            }
            int fromDir = cur % STATES_PER_CELL;
            int ix = field.cellIx(cell), iz = field.cellIz(cell);
            // This is Chebyshev distance in cells, so the zone is a square around the start.
            boolean inCommitZone = commit && Math.max(Math.abs(ix - startIx),
                    Math.abs(iz - startIz)) <= commitCells;
            for (int d = 0; d < DIRS; d++) {
                double turn = curvatureCost(fromDir, d);
                if (Double.isInfinite(turn)) continue;
                // A negative dot product means more than 90° off the seeded heading. Seeded E
                // rejects W, NW and SW but allows N and S.
                if (inCommitZone && (DX[d] * DX[startDirN] + DZ[d] * DZ[startDirN]) < 0) continue;
                int nIx = ix + DX[d], nIz = iz + DZ[d];
                if (!field.inBounds(nIx, nIz)) continue;
                boolean diagonal = DX[d] != 0 && DZ[d] != 0;
                // No diagonal squeeze between two blocked orthogonal neighbours.
                if (diagonal && cutsBlockedCorner(field, ix, iz, d)) continue;
                // Diagonal run length, about 11.31 blocks at cell size 8, passed on to the edge
                // cost.
                double runLen = diagonal ? field.cellSize() * SQRT2 : field.cellSize();
                double edge = cost.edgeCost(field, ix, iz, nIx, nIz, runLen);
                if (Double.isInfinite(edge)) continue;
                double tentative = top.g + edge + turn;
                int nCell = field.index(nIx, nIz);
                int nState = nCell * STATES_PER_CELL + d;
                if (tentative < g[nState]) {
                    g[nState] = tentative;
                    cameFrom[nState] = cur;
                    double f = tentative + heuristic(field, nCell, goalIx, goalIz);
                    open.add(new Node(f, tentative, nState));
                }
            }
        }
        // The queue emptied before any goal state was polled. The debug line is logged only on
        // success.
        if (bestGoalState < 0) return null;
        LOGGER.debug("[TERRAIN-FOLLOW] search expanded {} states over {} cells ({} states) w={}",
                expanded, field.nx() * field.nz(), field.nx() * field.nz() * STATES_PER_CELL,
                HEURISTIC_WEIGHT);
        return reconstruct(cameFrom, bestGoalState);
    }

    private static double heuristic(TerrainCostField field, int cell, int goalIx, int goalIz) {
        int dx = Math.abs(field.cellIx(cell) - goalIx);
        int dz = Math.abs(field.cellIz(cell) - goalIz);
        // octile distance in cells: diagonal for the min, straight for the remainder
        double octileCells = Math.max(dx, dz) + (SQRT2 - 1.0) * Math.min(dx, dz);
        // Example: dx=5, dz=3 gives 5 + 0.414*3 ≈ 6.24 cells, then multiplied by cell size,
        // BASE_DISTANCE_WEIGHT and HEURISTIC_WEIGHT.
        return octileCells * field.cellSize()
                * TerrainFollowWeights.BASE_DISTANCE_WEIGHT * HEURISTIC_WEIGHT;
    }

    /** Bend penalty between successive headings: 0 / 45°-cost / 90°-cost, else +inf
     *  (≥135° is never allowed). {@link #NONE} → any direction, free. */
    private static double curvatureCost(int fromDir, int toDir) {
        // The unconstrained start state allows every first move without penalty.
        if (fromDir == NONE) return 0.0;
        int diff = Math.abs(fromDir - toDir);
        // The turn is measured the short way round. From NE (7) to E (0) the diff is 7 and the
        // turn is 1 (45°); from E (0) to W (4) the turn is 4, which is forbidden.
        int turn = Math.min(diff, DIRS - diff); // 0..4 of 45°
        return switch (turn) {
            case 0 -> 0.0;
            case 1 -> TerrainFollowWeights.CURVATURE_45_COST;
            case 2 -> TerrainFollowWeights.CURVATURE_90_COST;
            default -> Double.POSITIVE_INFINITY;
        };
    }

    /**
     * A diagonal is refused only when both orthogonal neighbours are blocked; a side that is out
     * of bounds counts as open.
     */
    private static boolean cutsBlockedCorner(TerrainCostField field, int ix, int iz, int dir) {
        int aX = ix + DX[dir], aZ = iz;        // horizontal side
        int bX = ix, bZ = iz + DZ[dir];        // vertical side
        boolean horizSideCut =
                field.inBounds(aX, aZ) && field.isBlocked(field.index(aX, aZ));
        boolean vertSideCut =
                field.inBounds(bX, bZ) && field.isBlocked(field.index(bX, bZ));
        return horizSideCut && vertSideCut;
    }

    /**
     * Walks cameFrom back to the start state, whose entry stays -1, then reverses. Index 0 is the
     * start cell and the last index is the goal. Every move changes cell, so no cell repeats
     * consecutively.
     */
    private static int[] reconstruct(int[] cameFrom, int goalState) {
        ArrayList<Integer> cells = new ArrayList<>();
        int s = goalState;
        while (s >= 0) {
            cells.add(s / STATES_PER_CELL);
            s = cameFrom[s];
        }
        Collections.reverse(cells);
        int[] out = new int[cells.size()];
        for (int i = 0; i < out.length; i++) out[i] = cells.get(i);
        return out;
    }
}
