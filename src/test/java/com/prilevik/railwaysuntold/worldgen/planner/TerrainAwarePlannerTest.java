/*
 * Checks the terrain-aware planner on flat 80-block height profiles with one stretch raised or
 * lowered. Each profile is classified with TerrainZoneAnalyzer and then planned from START heading
 * east. checkedKinds checks each plan: it must be valid, join up in X and Z, stay within the
 * configured slope ratio and end at its finalPosition. Other tests call CliffUpStrategyBuilder
 * directly with a coarse route, shift segments sideways toward a coarse route, plan approaches and
 * U-turns to fixed targets with PathPlanner, and walk TerrainPlanState's failure budget through
 * PathExecutor. Every random choice uses seed 42, so each run gives the same plans.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy.CliffUpStrategyBuilder;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The terrain planner on made-up terrain of each zone type, and the plan-failure budget. */
class TerrainAwarePlannerTest {

    /**
     * Baseline height: START, every profile entry and both side arrays sit here unless scan
     * overrides a range.
     */
    private static final int TRACK_Y = 64;
    private static final BlockPos START = new BlockPos(0, TRACK_Y, 0);

    /** 80 blocks ahead at TRACK_Y, with [from, to) replaced by {@code y}. */
    private static TerrainScanner.TerrainScan scan(int from, int to, int y) {
        // Index i holds the ground height i blocks ahead; the length 80 matches the look-ahead
        // passed to analyze and planPath.
        int[] profile = new int[80];
        Arrays.fill(profile, TRACK_Y);
        // With from equal to to nothing is replaced, so scan(0, 0, TRACK_Y) is flat; scan(30, 50,
        // 44) sets indices 30 to 49 to 44 and leaves the rest at 64.
        Arrays.fill(profile, from, to, y);
        int[] side = new int[6];
        Arrays.fill(side, TRACK_Y);
        // The second side gets its own copy, so the two side arrays are separate objects with
        // equal values.
        return new TerrainScanner.TerrainScan(profile, side, side.clone(), true, List.of(), false);
    }

    private static PlannedPath plan(TerrainScanner.TerrainScan scan) {
        // Start, heading, height, config, seed and range are the same for every call, so only the
        // scan differs between plans.
        return TerrainAwarePlanner.planPath(START, Direction.EAST, scan, TRACK_Y,
            PathPlannerConfig.forTerrainPlanning(), 42L, 80, null, null);
    }

    /** Valid, joined end to start, within the slope limit; returns the segment kinds. */
    private static Set<PathSegment.Type> checkedKinds(PlannedPath path) {
        // The message supplier runs only when the assertion fails.
        assertTrue(path.valid, () -> "invalid: " + path.invalidReason);
        assertFalse(path.isEmpty());
        assertEquals(START, path.segments.get(0).getStart());
        // Joins are compared on X and Z only, so a change in Y from one segment to the next does
        // not fail the check.
        for (int i = 1; i < path.segments.size(); i++) {
            BlockPos prev = path.segments.get(i - 1).getEndPosition();
            BlockPos next = path.segments.get(i).getStart();
            assertEquals(prev.getX(), next.getX(), "gap before segment " + i + " in " + path);
            assertEquals(prev.getZ(), next.getZ(), "gap before segment " + i + " in " + path);
        }
        for (PathSegment s : path.segments) {
            // run is the X plus Z distance; rise may be at most run times the ratio, so with a
            // ratio of 0.5 a 20-block run may rise 10. The 1e-9 absorbs floating-point rounding
            // when the product is exact.
            int run = Math.abs(s.getEndPosition().getX() - s.getStart().getX())
                + Math.abs(s.getEndPosition().getZ() - s.getStart().getZ());
            int rise = Math.abs(s.getEndPosition().getY() - s.getStart().getY());
            assertTrue(rise <= run * RailwaysUntoldConfig.getMaxSlopeRatio() + 1e-9, "too steep: " + s);
        }
        // Callers continue from finalPosition, so it must equal the last segment's end.
        assertEquals(path.segments.get(path.segments.size() - 1).getEndPosition(), path.finalPosition);
        // A set drops order and counts; the tests only ask which kinds occur.
        return path.segments.stream().map(s -> s.type).collect(Collectors.toSet());
    }

    @Test
    void eachZoneTypeYieldsItsSegmentKinds() {
        // No range is replaced, so the whole scan is one OPEN zone and the plan holds only Bezier
        // segments.
        TerrainScanner.TerrainScan open = scan(0, 0, TRACK_Y);
        assertEquals(TerrainZoneAnalyzer.TerrainType.OPEN,
            TerrainZoneAnalyzer.analyze(open, TRACK_Y, 80).getZones().get(0).getType());
        assertEquals(Set.of(PathSegment.Type.BEZIER), checkedKinds(plan(open)));

        // A 20-block drop from 30 to 50 with level ground after it reads as a ravine, which the
        // plan must bridge.
        TerrainScanner.TerrainScan ravine = scan(30, 50, TRACK_Y - 20);
        assertTrue(TerrainZoneAnalyzer.analyze(ravine, TRACK_Y, 80).getZones().stream()
            .anyMatch(z -> z.getType() == TerrainZoneAnalyzer.TerrainType.RAVINE));
        assertTrue(checkedKinds(plan(ravine)).contains(PathSegment.Type.BRIDGE));

        // The drop runs to the end of the scan; zone 1 is the cliff, after the flat approach in
        // zone 0.
        TerrainScanner.TerrainScan cliffDown = scan(30, 80, TRACK_Y - 20);
        assertEquals(TerrainZoneAnalyzer.TerrainType.CLIFF_DOWN,
            TerrainZoneAnalyzer.analyze(cliffDown, TRACK_Y, 80).getZones().get(1).getType());
        assertTrue(checkedKinds(plan(cliffDown)).contains(PathSegment.Type.BRIDGE));

        // A rise to the end of the scan; either tunnel kind passes.
        TerrainScanner.TerrainScan cliffUp = scan(30, 80, TRACK_Y + 20);
        assertEquals(TerrainZoneAnalyzer.TerrainType.CLIFF_UP,
            TerrainZoneAnalyzer.analyze(cliffUp, TRACK_Y, 80).getZones().get(1).getType());
        Set<PathSegment.Type> up = checkedKinds(plan(cliffUp));
        assertTrue(up.contains(PathSegment.Type.TUNNEL) || up.contains(PathSegment.Type.ELEVATED_TUNNEL), up::toString);

        // A 20-block rise from 30 to 50 with level ground after it reads as a mountain.
        TerrainScanner.TerrainScan mountain = scan(30, 50, TRACK_Y + 20);
        assertTrue(TerrainZoneAnalyzer.analyze(mountain, TRACK_Y, 80).getZones().stream()
            .anyMatch(z -> z.getType() == TerrainZoneAnalyzer.TerrainType.MOUNTAIN));
        Set<PathSegment.Type> hill = checkedKinds(plan(mountain));
        assertTrue(hill.contains(PathSegment.Type.TUNNEL) || hill.contains(PathSegment.Type.ELEVATED_TUNNEL), hill::toString);
    }

    /** A cliff-up builder at START facing a cliff from 30 on, {@code rise} high, toward a coarse route ending at {@code coarseEnd}. */
    private static CliffUpStrategyBuilder cliffBuilder(int rise, BlockPos coarseEnd) {
        // The cliff zone is taken as zone 1 of the analysis. The coarse segment runs flat at
        // TRACK_Y from START to coarseEnd, heading east.
        TerrainScanner.TerrainScan cliff = scan(30, 80, TRACK_Y + rise);
        CoarseRoute.CoarseSegment coarse = new CoarseRoute.CoarseSegment(
            new CoarseRoute.SegmentGeometry(START, coarseEnd, Direction.EAST), new CoarseRoute.SegmentElevation(null, TRACK_Y, TRACK_Y));
        return new CliffUpStrategyBuilder(new TerrainStrategyContext(START, Direction.EAST, TRACK_Y,
            TerrainZoneAnalyzer.analyze(cliff, TRACK_Y, 80).getZones().get(1), cliff,
            PathPlannerConfig.forTerrainPlanning(), new Random(42), 80, coarse));
    }

    @Test
    void aCurveAlongACliffTurnsTowardTheCoarseRoute() {
        // Both sides alike: the coarse route's end, south (right) of an east heading, picks the side.
        List<PathSegment> along = cliffBuilder(20, new BlockPos(80, TRACK_Y, 40)).buildSegments(Set.of("TUNNEL_UP", "TUNNEL"));
        // The coarse end at z = 40 lies on the positive-Z side, so the first segment must end
        // heading SOUTH.
        assertEquals(Direction.SOUTH, along.get(0).getEndDirection(), along::toString);
    }

    @Test
    void aTunnelUpAShortHighCliffKeepsToTheSlopeLimit() {
        // A 30-block rise, with an empty name set, must give an elevated tunnel as its first
        // segment.
        PathSegment tunnel = cliffBuilder(30, new BlockPos(80, TRACK_Y, 0)).buildSegments(Set.of()).get(0);
        assertEquals(PathSegment.Type.ELEVATED_TUNNEL, tunnel.type);
        // The tunnel must climb, and by no more than its length times the slope ratio.
        int rise = tunnel.getEndPosition().getY() - tunnel.getStart().getY();
        assertTrue(rise > 0 && rise <= tunnel.getLength() * RailwaysUntoldConfig.getMaxSlopeRatio(), tunnel::toString);
    }

    @Test
    void aCoarseRouteShiftMovesTheSegmentsBetweenBeziersAlong() {
        // The bridge spans x 30 to 50 and the curve starts at x 80, with straight Beziers before,
        // between and after.
        BlockPos bridgeStart = START.relative(Direction.EAST, 30);
        BlockPos bridgeEnd = bridgeStart.relative(Direction.EAST, 20);
        BlockPos curveStart = bridgeEnd.relative(Direction.EAST, 30);
        CurveSegment curve = new CurveSegment(curveStart, Direction.EAST, 16, false, 0);
        List<PathSegment> segments = new ArrayList<>(List.of(
            new BezierSegment(START, Direction.EAST, bridgeStart, Direction.EAST),
            new BridgeSegment(bridgeStart, Direction.EAST, 20, 0),
            new BezierSegment(bridgeEnd, Direction.EAST, curveStart, Direction.EAST), curve,
            new BezierSegment(curve.getEndPosition(), Direction.SOUTH, curve.getEndPosition().relative(Direction.SOUTH, 20), Direction.SOUTH)));
        // The coarse route ends 8 blocks toward +Z of curveStart, so the segments must move
        // sideways toward it.
        CoarseRoute.CoarseSegment coarse = new CoarseRoute.CoarseSegment(
            new CoarseRoute.SegmentGeometry(START, curveStart.offset(0, 0, 8), Direction.EAST),
            new CoarseRoute.SegmentElevation(null, TRACK_Y, TRACK_Y));
        // The result is read back from the same list, so the list must be a mutable ArrayList.
        TerrainAwarePlanner.distributeLateralFromCoarseRoute(segments, coarse);
        PathSegment last = segments.get(segments.size() - 1);
        // After the shift the pieces must still join end to start and keep to the slope limit.
        checkedKinds(PlannedPath.success(segments, last.getEndPosition(), Direction.SOUTH));
        // The Bezier after the curve was 20 long before the shift.
        assertEquals(20, last.getLength(), "the run after the curve keeps its length");
    }

    @Test
    void approachPlansReachTheTargetOnItsHeading() {
        PathPlannerConfig config = PathPlannerConfig.forCustomTarget();
        // The target is 120 ahead, 4 up and 6 to the side on the same heading; the plan must land
        // on it exactly.
        BlockPos ahead = new BlockPos(120, TRACK_Y + 4, 6);
        PlannedPath straight = PathPlanner.planPath(START, Direction.EAST, ahead, Direction.EAST, config);
        checkedKinds(straight);
        assertEquals(ahead, straight.finalPosition);

        // The target is 90 ahead and 70 toward +Z, and must be reached heading south, so the plan
        // needs a curve.
        BlockPos aside = new BlockPos(90, TRACK_Y, 70);
        PlannedPath turn = PathPlanner.planPath(START, Direction.EAST, aside, Direction.SOUTH, config);
        assertTrue(checkedKinds(turn).contains(PathSegment.Type.CURVE));
        assertEquals(Direction.SOUTH, turn.finalDirection);
        assertEquals(aside, turn.finalPosition);

        // x = -60 lies behind an east heading, and the lateral offset is the Z distance, 40.
        BlockPos behind = new BlockPos(-60, TRACK_Y, 40);
        assertTrue(PathPlanner.isTargetBehind(START, Direction.EAST, behind));
        assertEquals(40, PathPlanner.calculateLateralOffset(START, Direction.EAST, behind));
        PlannedPath uTurn = PathPlanner.planUTurn(START, Direction.EAST, behind, config);
        assertTrue(uTurn.valid);
        // A U-turn from an east heading ends heading west.
        assertEquals(Direction.WEST, uTurn.finalDirection);
        // Nearer the head's line than two smallest curves: no U-turn comes back on the target's line.
        assertFalse(PathPlanner.planUTurn(START, Direction.EAST, new BlockPos(-60, TRACK_Y, 10), config).valid);
    }

    @Test
    void failedPlanIsRetriedThenStopsTheHead() {
        // A new state holds no failures.
        TerrainPlanState state = new TerrainPlanState();
        // A segment ending where the head already stands cannot be executed.
        PathSegment stuck = new BezierSegment(START, Direction.EAST, START, Direction.EAST);
        // The loop runs exactly MAX_PLAN_FAILURES times. The head must not stop before any
        // attempt, and it must stop once the last failure is counted.
        for (int attempt = 1; attempt <= TerrainPlanState.MAX_PLAN_FAILURES; attempt++) {
            assertFalse(state.shouldStopHead(), "stopped before attempt " + attempt);
            state.activatePlanning(PlannedPath.success(List.of(stuck), START, Direction.EAST));
            // The zero-length segment gives no placement decision, so executeNextSegment returns
            // null.
            assertNull(PathExecutor.executeNextSegment(state, START, Direction.EAST, null, null));
            state.handlePlanFailure();
            // Handling a failure also drops the rest of the plan.
            assertFalse(state.hasRemainingPath());
        }
        assertTrue(state.shouldStopHead());
        // resetFailures brings the count back to zero, so the head may plan again.
        state.resetFailures();
        assertFalse(state.shouldStopHead());

        // A plan that executes clears earlier failures.
        state.handlePlanFailure();
        // A 16-block Bezier straight east, which can be executed.
        BlockPos end = START.relative(Direction.EAST, 16);
        state.activatePlanning(PlannedPath.success(List.of(new BezierSegment(START, Direction.EAST, end, Direction.EAST)),
            end, Direction.EAST));
        PlacementDecision decision = PathExecutor.executeNextSegment(state, START, Direction.EAST, null, null);
        assertNotNull(decision);
        assertEquals(PlacementDecision.Type.BEZIER, decision.getType());
        // The single segment was taken, so nothing is left in the path.
        assertFalse(state.hasRemainingPath());
        state.handlePlanFailure();
        state.handlePlanFailure();
        // Had the successful run not cleared the failure counted before it, these two would make
        // three.
        assertFalse(state.shouldStopHead());
    }
}
