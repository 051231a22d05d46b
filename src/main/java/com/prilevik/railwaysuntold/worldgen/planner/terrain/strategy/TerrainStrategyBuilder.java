package com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.BridgeSegment;
import com.prilevik.railwaysuntold.worldgen.planner.CurveSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.TunnelSegment;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Abstract base class for terrain response strategy builders.
 * Provides common infrastructure for building segments in different terrain strategies.
 */
public abstract class TerrainStrategyBuilder {

    protected final TerrainStrategyContext ctx;
    protected String lastUsedStrategy;
    private static final int MIN_RAMP_LENGTH = 8;

    protected TerrainStrategyBuilder(TerrainStrategyContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Build segments, skipping the excluded strategies.
     */
    public abstract List<PathSegment> buildSegments(Set<String> excludedStrategies);

    /**
     * Get the name of the last used strategy.
     */
    public String getLastUsedStrategyName() {
        return lastUsedStrategy;
    }

    // ===== Common bridge utilities =====

    /**
     * Information about a valid bridge landing zone.
     */
    public record BridgeLandingInfo(int distance, int landingHeight) {}

    /**
     * Find a valid landing zone along the terrain profile for bridging.
     * Searches from the end of the zone backwards to find the farthest valid landing.
     */
    protected Optional<BridgeLandingInfo> findValidBridgeLanding() {
        TerrainScanner.TerrainScan scan = ctx.scan();
        TerrainZoneAnalyzer.TerrainZone zone = ctx.zone();
        int trackHeight = ctx.currentHeight();

        if (scan == null || !scan.canSeeFullRange()) {
            return Optional.empty();
        }

        // The scan must see the whole range; a null or partial scan never yields a landing, so the
        // caller cannot bridge on guessed terrain.
        int[] heightProfile = scan.getHeightProfile();
        int zoneEnd = zone.getEndOffset();
        int zoneStart = zone.getStartOffset();

        // Search from end of zone backwards to find the farthest valid landing
        for (int i = Math.min(zoneEnd, heightProfile.length - 1); i >= zoneStart; i--) {
            Optional<BridgeLandingInfo> landing = checkLandingAtOffset(heightProfile, i, zoneStart, trackHeight);
            if (landing.isPresent()) {
                return landing;
            }
        }

        return Optional.empty();
    }

    /**
     * Check if there's a valid landing zone at the given offset.
     */
    protected Optional<BridgeLandingInfo> checkLandingAtOffset(int[] heightProfile, int offset, int zoneStart, int trackHeight) {
        int terrainHeight = heightProfile[offset];
        // Heights of zero or below mark columns with no usable reading and are never landing
        // spots.
        if (terrainHeight <= 0) {
            return Optional.empty();
        }

        // Check height diff
        int elevationDiff = Math.abs(terrainHeight - trackHeight);
        // The landing must sit within 3 blocks of the current track height, above or below.
        if (elevationDiff > 3) {
            return Optional.empty();
        }

        // Check stability (3 blocks starting at the landing)
        if (!hasStableLanding(heightProfile, offset, terrainHeight)) {
            return Optional.empty();
        }

        // Check slope
        int bridgeLength = offset - zoneStart + 1;
        // The span counts both ends. For example, zoneStart 5 and offset 20 give length 16, and a
        // 3-block difference gives slope 0.1875.
        if (!isValidBridgeGeometry(bridgeLength, elevationDiff)) {
            return Optional.empty();
        }

        return Optional.of(new BridgeLandingInfo(offset, terrainHeight));
    }

    /**
     * Check if there's a stable landing area starting at the given offset.
     */
    protected boolean hasStableLanding(int[] heightProfile, int offset, int terrainHeight) {
        // Up to three columns from the landing onward must each be within 3 of its height. Near
        // the profile end fewer are checked, and the last index checks only itself.
        for (int j = offset; j < Math.min(offset + 3, heightProfile.length); j++) {
            int checkHeight = heightProfile[j];
            if (checkHeight <= 0 || Math.abs(checkHeight - terrainHeight) > 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the bridge geometry is valid (length and slope).
     */
    protected boolean isValidBridgeGeometry(int bridgeLength, int elevationDiff) {
        // Spans under 10 blocks are rejected before the slope test. The slope must be strictly
        // below the configured ratio.
        if (bridgeLength < 10) {
            return false;
        }

        double slope = bridgeLength > 0 ? (double) elevationDiff / bridgeLength : Double.MAX_VALUE;
        return slope < RailwaysUntoldConfig.getMaxSlopeRatio();
    }

    /**
     * Build segments for a bridge with appropriate ramps and height changes.
     */
    protected List<PathSegment> buildBridgeSegments(BridgeLandingInfo landing) {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();
        TerrainZoneAnalyzer.TerrainZone zone = ctx.zone();

        int length = landing.distance - zone.getStartOffset() + 1;
        int elevationChange = landing.landingHeight - pos.getY();

        // For elevation changes on longer bridges, use a ramp at the start
        if (elevationChange != 0 && length > 18) {
            // The ramp is a third of the span or 5 blocks per block of climb, whichever is
            // shorter, and never under MIN_RAMP_LENGTH. For example, length 30 and climb 4 give
            // min(10, 20) = 10. A climb of 1 gives 5, which is raised to 8.
            int rampLength = Math.min(length / 3, Math.abs(elevationChange) * 5);
            rampLength = Math.max(rampLength, MIN_RAMP_LENGTH);

            BlockPos rampEnd = pos.relative(dir, rampLength).above(elevationChange);
            BezierSegment ramp = new BezierSegment(pos, dir, rampEnd, dir);

            int bridgeLength = length - rampLength;
            // The ramp takes the whole height change, so the bridge after it is flat and uses the
            // remaining length.
            BridgeSegment bridge = new BridgeSegment(rampEnd, dir, bridgeLength, 0);
            return List.of(ramp, bridge);
        }

        // Spans of 18 or less, and level spans, carry any height change inside the single bridge.
        BridgeSegment bridge = new BridgeSegment(pos, dir, length, elevationChange);
        return List.of(bridge);
    }

    /**
     * Determine turn direction for curves, preferring solid terrain.
     */
    protected boolean determineTurnDirection() {
        boolean leftSolid = TerrainZoneAnalyzer.isPerpendicularSolid(
            ctx.scan(), ctx.currentHeight(), true);
        boolean rightSolid = TerrainZoneAnalyzer.isPerpendicularSolid(
            ctx.scan(), ctx.currentHeight(), false);

        // true means turn left. A solid side wins. A tie falls to the coarse route, and only then
        // to a random draw, so the random source is consumed only on a tie.
        if (leftSolid && !rightSolid) {
            return true;
        } else if (rightSolid && !leftSolid) {
            return false;
        }

        Boolean coarsePreference = preferredTurnFromCoarseRoute();
        if (coarsePreference != null) {
            return coarsePreference;
        }

        return ctx.random().nextBoolean();
    }

    @Nullable
    protected Boolean preferredTurnFromCoarseRoute() {
        if (ctx.coarseSegment() == null) return null;

        BlockPos target = ctx.coarseSegment().geometry().end();
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();
        int forwardX = dir.getStepX();
        int forwardZ = dir.getStepZ();
        int toTargetX = target.getX() - pos.getX();
        int toTargetZ = target.getZ() - pos.getZ();
        // This is the 2D cross product of forward and to-target. Facing east (1,0) with the target
        // south (dz > 0) gives a positive value, so this returns false, meaning turn right. Zero
        // means the target is straight ahead or behind, so no preference is given.
        int cross = forwardX * toTargetZ - forwardZ * toTargetX;

        if (cross == 0) return null;
        return cross < 0; // x east, z south: a positive cross is to the right
    }

    /**
     * Build a curve segment followed by a tunnel segment.
     */
    protected List<PathSegment> buildCurveIntoTunnelSegments(int tunnelLength) {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();

        boolean turnLeft = determineTurnDirection();

        // The radius is drawn uniformly from min to max inclusive. A max below min makes the bound
        // non-positive.
        int radius = ctx.config().getMinCurveRadius() +
            ctx.random().nextInt(ctx.config().getMaxCurveRadius() - ctx.config().getMinCurveRadius() + 1);

        List<PathSegment> segments = new ArrayList<>();
        CurveSegment curve = new CurveSegment(pos, dir, radius, turnLeft, 0);
        segments.add(curve);
        // The tunnel starts at the curve's exit and faces its exit direction.
        segments.add(new TunnelSegment(curve.getEndPosition(), curve.getEndDirection(), tunnelLength));

        return segments;
    }

    /**
     * Build curve + bezier segments for cliff edge following.
     */
    protected List<PathSegment> buildCliffEdgeCurveSegments(boolean goingUp) {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();
        TerrainZoneAnalyzer.TerrainZone zone = ctx.zone();

        List<PathSegment> segments = new ArrayList<>();

        // Calculate elevation change based on cliff plateau
        int elevationChange = goingUp
            ? Math.abs(zone.getAvgHeight() - pos.getY())
            : -Math.abs(pos.getY() - zone.getAvgHeight());

        // Determine turn direction
        boolean turnLeft = determineTurnDirection();
        boolean bankingEnabled = RailwaysUntoldConfig.areBankingCurvesEnabled();

        // Calculate radius for the curve
        int cliffMinRadius = RailwaysUntoldConfig.getMinCurveRadius();
        int cliffMaxRadius = RailwaysUntoldConfig.getMaxCurveRadius();
        // The radius here comes from the static config, not ctx.config(). It is twice the climb,
        // clamped to [min, max].
        int radius = Math.min(cliffMaxRadius, Math.max(cliffMinRadius,
            Math.abs(elevationChange) * 2));

        // Calculate bezier length first to ensure proper slope spacing
        int bezierLength = Math.max(16, zone.getLength() - radius * 2);
        int totalHorizontalDist = radius + bezierLength;

        // Total climb is capped at 90% of the allowed slope over curve plus bezier. For example,
        // radius 20, bezier 16 and ratio 0.5 give (int) 16.2 = 16.
        int maxTotalElevation = (int) (totalHorizontalDist * RailwaysUntoldConfig.getMaxSlopeRatio() * 0.9);
        if (Math.abs(elevationChange) > maxTotalElevation) {
            elevationChange = (int) Math.signum(elevationChange) * maxTotalElevation;
        }

        // With banking, 40% of the climb goes into the curve, truncated toward zero. Otherwise the
        // curve stays level.
        int curveElevation = bankingEnabled ? (int) (elevationChange * 0.4) : 0;

        // First curve with small elevation from banking
        CurveSegment curve1 = new CurveSegment(pos, dir, radius, turnLeft, curveElevation);
        segments.add(curve1);
        BlockPos afterCurve = curve1.getEndPosition();
        Direction afterDir = curve1.getEndDirection();

        // Bezier section with remaining elevation
        int remainingElevation = elevationChange - curveElevation;
        int maxBezierElevation = (int) (bezierLength * RailwaysUntoldConfig.getMaxSlopeRatio() * 0.9);
        // The rest is capped again against the bezier's own 90% budget, so the track can finish
        // short of the plateau height.
        if (Math.abs(remainingElevation) > maxBezierElevation) {
            remainingElevation = (int) Math.signum(remainingElevation) * maxBezierElevation;
        }

        BlockPos bezierEnd = afterCurve.relative(afterDir, bezierLength).offset(0, remainingElevation, 0);
        segments.add(new BezierSegment(afterCurve, afterDir, bezierEnd, afterDir));

        return segments;
    }
}
