/*
 * Rebuilds a planned list of track segments so each one starts where the previous one ends, moving
 * the chain of Y heights from a start height towards an end height. The public terrain-following
 * entry point works in two phases: it first chooses target end heights from a terrain height
 * profile, smoothing over ravines and short dips or peaks, and then rebuilds each segment towards
 * those targets with a slope cap. Without a profile it spreads the needed rise or fall evenly over
 * the adjustable segments. classifyElevationRole sorts every segment into a role on each pass:
 * bridges and tunnels keep their own Y change, non-banking curves stay level, and the rest absorb
 * elevation. Segments are replaced in the caller's list through adjustSegmentElevation, so callers
 * must pass a mutable list, and the slope check and terrain cap can run on the result.
 */
package com.prilevik.railwaysuntold.worldgen.planner.terrain;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.BridgeSegment;
import com.prilevik.railwaysuntold.worldgen.planner.CurveSegment;
import com.prilevik.railwaysuntold.worldgen.planner.ElevatedTunnelSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.SCurve45Segment;
import com.prilevik.railwaysuntold.worldgen.planner.TunnelSegment;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Distributes total elevation change between start and end heights across path segments.
 */
public final class ElevationDistributor {

    private ElevationDistributor() {
    }

    /**
     * Result of segment slope validation, containing the index of the first violating segment.
     */
    public record SegmentSlopeError(int segmentIndex, String message) {}

    /**
     * Validate that all segments don't exceed the maximum slope ratio.
     * Returns detailed error with the segment index that caused the violation.
     *
     * @param segments list of path segments to validate
     * @return SegmentSlopeError with index and message, or null if valid
     */
    public static SegmentSlopeError validateSegmentSlopesWithIndex(List<PathSegment> segments) {
        // Returns at the first violating segment, so later segments are not checked. The
        // horizontal distance is the Manhattan distance between the segment's start and end. For
        // example, (0,64,0) to (10,67,4) gives 14 horizontal blocks and a change of 3, a ratio of
        // about 0.21.
        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            BlockPos segStart = segment.getStart();
            BlockPos end = segment.getEndPosition();

            int horizontalDistance = Math.abs(end.getX() - segStart.getX()) + Math.abs(end.getZ() - segStart.getZ());
            int elevationChange = Math.abs(end.getY() - segStart.getY());

            // A segment whose end sits straight above or below its start is always an error. A
            // zero-length, zero-change segment is skipped, which also avoids dividing by zero
            // below.
            if (horizontalDistance == 0) {
                if (elevationChange > 0) {
                    return new SegmentSlopeError(i, String.format(
                            "Segment %d (%s) has elevation change %d with no horizontal distance",
                            i + 1, segment.type, elevationChange));
                }
                continue;
            }

            // BezierSegments have shorter horizontal displacement than length (-2) and this is okay
            int effectiveDistance = horizontalDistance;
            // Math.max(1, ...) keeps the divisor positive for BEZIERs spanning only 1 or 2 blocks.
            // For example, a BEZIER spanning 10 blocks and rising 4 is judged over 8 blocks, a
            // ratio of 0.5.
            if (segment.type == PathSegment.Type.BEZIER) {
                effectiveDistance = Math.max(1, horizontalDistance - 2);
            }

            double slopeRatio = (double) elevationChange / effectiveDistance;
            double maxSlopeRatio = RailwaysUntoldConfig.getMaxSlopeRatio();

            // The comparison is strict, so a slope exactly equal to the configured maximum passes.
            if (slopeRatio > maxSlopeRatio) {
                TrackLogger.warn("[TERRAIN-PLANNER] Segment {} ({}) slope {}:1 exceeds max {}:1 - elevation {} over {} horizontal blocks",
                    i + 1, segment.type, String.format("%.2f", slopeRatio), maxSlopeRatio,
                    elevationChange, horizontalDistance);
                return new SegmentSlopeError(i, String.format(
                        "Segment %d (%s) has slope %.2f:1 (max %.1f:1) - elevation %d over %d horizontal blocks",
                        i + 1, segment.type, slopeRatio, maxSlopeRatio, elevationChange, horizontalDistance));
            }
        }
        // Null means no segment failed, which includes an empty list.
        return null;
    }

    /**
     * Distribute the total elevation change (endHeight - startHeight) across segments.
     *
     * Fixed-elevation segments (BRIDGE, TUNNEL, ELEVATED_TUNNEL) keep their intrinsic Y change.
     * The remaining elevation is distributed proportionally across flexible segments
     * (CURVE, BEZIER) based on their horizontal length, with slope clamped to config limit.
     */
    private static void distributeElevationToSegments(List<PathSegment> segments,
                                                       int startHeight,
                                                       int endHeight) {
        if (segments.isEmpty()) return;

        boolean bankingEnabled = RailwaysUntoldConfig.areBankingCurvesEnabled();
        // Both totals are taken by segment type only. SCURVE_45 segments and non-banking CURVEs
        // add to neither total.
        ElevationTotals totals = calculateElevationTotals(segments, bankingEnabled);

        int totalElevation = endHeight - startHeight;
        // The elevation still to be supplied by flexible segments. For example, start 64, end 70
        // and a bridge that rises 2 leave 4.
        int remainingElevation = totalElevation - totals.fixedElevation;

        // If there is nothing left to spread, or no flexible length to spread it over, every
        // segment is only restacked from startHeight with its own Y change, so endHeight is not
        // forced.
        if (remainingElevation != 0 && totals.flexibleLength != 0) {
            // An even slope per block of flexible length. For example, 4 blocks over 40 flexible
            // blocks gives 0.1. After clamping, the pass may supply less than remainingElevation.
            double slopeRatio = remainingElevation / (double) totals.flexibleLength;
            slopeRatio = clampSlopeRatio(slopeRatio);
            distributeElevationPass(segments, startHeight, remainingElevation, slopeRatio, bankingEnabled);
        } else {
            chainSegmentPositions(segments, startHeight);
        }
    }

    /**
     * Distribute elevation with terrain-following for flexible (non-bridge/tunnel) segments.
     */
    public static void distributeElevationToSegments(List<PathSegment> segments,
                                                      int startHeight,
                                                      int endHeight,
                                                      int[] heightProfile,
                                                      BlockPos scanOrigin) {
        if (segments.isEmpty()) return;

        // With no terrain data the proportional, terrain-blind distribution is used instead.
        if (heightProfile == null || heightProfile.length == 0) {
            distributeElevationToSegments(segments, startHeight, endHeight);
            return;
        }

        boolean bankingEnabled = RailwaysUntoldConfig.areBankingCurvesEnabled();
        boolean verbose = RailwaysUntoldConfig.isVerboseLoggingEnabled();
        // Distribution is capped at two thirds of the configured ratio, the same factor
        // clampSlopeRatio uses, so rebuilt flexible segments sit well under the full ratio that
        // validateSegmentSlopesWithIndex enforces.
        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio() * 0.66;
        // Phase 1: Compute all target Y positions (sequential pass for cumulative elevation, air clamp)
        int totalHorizontalLength = 0;
        // This total includes fixed and flat segments, so the progress fraction used for air-gap
        // smoothing measures distance along the whole path.
        for (PathSegment s : segments) totalHorizontalLength += s.getLength();

        // These three arrays run parallel to segments by index and carry the phase-1 plan into
        // smoothSlopeReversals and phase 2.
        int[] targetYs = new int[segments.size()];
        int[] segLengths = new int[segments.size()];
        boolean[] isFlexible = new boolean[segments.size()];
        // Terrain more than this many blocks below the current planned height counts as a gap to
        // bridge over rather than follow down.
        final int AIR_GAP_THRESHOLD = 3;
        int currentY = startHeight;
        int accumulatedLength = 0;

        // Phase 1 only fills targetYs and does not change any segment. currentY here is the
        // planned height, which phase 2 may not reach if its slope clamp cuts a segment short.
        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            segLengths[i] = segment.getLength();

            SegmentElevationRole role = classifyElevationRole(segments, i, bankingEnabled);

            switch (role) {
                // A ramp BEZIER in front of a bridge or tunnel is planned like the fixed segment:
                // it keeps its existing Y change instead of following the terrain.
                case FIXED, BRIDGE_RAMP -> {
                    int segElevation = segment.getEndPosition().getY() - segment.getStart().getY();
                    targetYs[i] = currentY + segElevation;
                    currentY = targetYs[i];
                    accumulatedLength += segment.getLength();
                }
                // isFlexible stays false, so slope-reversal smoothing never moves or crosses this
                // segment.
                case FLAT_CURVE -> {
                    targetYs[i] = currentY; // Non-banking curves keep flat
                    accumulatedLength += segment.getLength();
                }
                default -> {
                    isFlexible[i] = true;
                    accumulatedLength += segment.getLength();

                    BlockPos segEnd = segment.getEndPosition();
                    // The profile is indexed by the Manhattan distance of the segment's end from
                    // scanOrigin, minus one. An end 12 blocks away reads heightProfile[11], and an
                    // end at scanOrigin itself gives -1 and falls through to the level case.
                    int endDistance = Math.abs(segEnd.getX() - scanOrigin.getX())
                                    + Math.abs(segEnd.getZ() - scanOrigin.getZ());
                    int profileIndex = endDistance - 1;

                    int targetY;
                    // The last segment always targets endHeight so the chain aims at the
                    // destination. Phase 2 may still clamp it.
                    if (i == segments.size() - 1) {
                        targetY = endHeight;
                    } else if (profileIndex >= 0 && profileIndex < heightProfile.length) {
                        targetY = heightProfile[profileIndex];
                    } else {
                        // An end outside the scanned profile keeps the current planned height.
                        targetY = currentY;
                    }

                    // Air gap smoothing: prevent terrain-following through ravines
                    if (targetY < currentY - AIR_GAP_THRESHOLD && i < segments.size() - 1 && totalHorizontalLength > 0) {
                        double progress = (double) accumulatedLength / totalHorizontalLength;
                        int smoothY = (int) Math.round(startHeight + progress * (endHeight - startHeight));
                        if (verbose) {
                            TrackLogger.info("[ELEVATION] Segment {} over air: terrainY={}, smoothY={}, currentY={}, progress={}",
                                i, targetY, smoothY, currentY, String.format("%.2f", progress));
                        }
                        targetY = smoothY;
                    }

                    targetYs[i] = targetY;
                    currentY = targetY;
                }
            }
        }

        // Smooth out slope reversals (dip-then-recover patterns)
        smoothSlopeReversals(targetYs, segLengths, isFlexible, startHeight, verbose);

        // Phase 2: Apply segments using smoothed Y positions
        currentY = startHeight;
        // Phase 2 rebuilds segments in order from startHeight, using targetYs as they were after
        // reversal smoothing. currentY now follows the heights actually applied, so every segment
        // starts exactly where the previous rebuilt one ends.
        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            SegmentElevationRole role = classifyElevationRole(segments, i, bankingEnabled);

            switch (role) {
                // Fixed segments and ramps are moved to the actual currentY and keep their own
                // change, even when an earlier clamp left currentY below the phase-1 plan.
                case FIXED, BRIDGE_RAMP -> {
                    int segElevation = segment.getEndPosition().getY() - segment.getStart().getY();
                    PathSegment adjusted = adjustSegmentStartY(segment, currentY);
                    if (adjusted != null) segments.set(i, adjusted);
                    currentY += segElevation;
                }
                // The flat curve is rebuilt level at currentY, and currentY does not move.
                case FLAT_CURVE -> {
                    PathSegment adjusted = adjustSegmentElevation(segment, currentY, 0);
                    if (adjusted != null) segments.set(i, adjusted);
                }
                default -> {
                    int targetY = targetYs[i];
                    // The change is measured from the actual currentY, not from the previous
                    // target, so any shortfall left by an earlier clamp is added to this segment's
                    // demand.
                    int segmentElevation = targetY - currentY;

                    int segmentLength = segment.getLength();
                    int effectiveLength = segmentLength;
                    if (segment.type == PathSegment.Type.BEZIER) {
                        effectiveLength = Math.max(1, segmentLength - 2);
                    }
                    // BEZIER lengths are at least 1 here, so only a zero-length non-BEZIER segment
                    // skips the clamp.
                    if (effectiveLength > 0) {
                        double slope = (double) Math.abs(segmentElevation) / effectiveLength;
                        if (slope > maxSlope) {
                            // The sign of the wanted change is kept. For example, with a
                            // configured ratio of 0.5 the cap is 0.33, so a BEZIER of length 12
                            // (effective 10) asked to rise 6 is clamped to round(3.3) = 3.
                            int clampedElevation = (int) Math.round(Math.signum(segmentElevation) * maxSlope * effectiveLength);
                            if (verbose) {
                                TrackLogger.info("[ELEVATION] Segment {} ({}) slope clamped: targetY={}, elevation {} -> {} (maxSlope={})",
                                    i, segment.type, targetY, segmentElevation, clampedElevation, String.format("%.2f", maxSlope));
                            }
                            segmentElevation = clampedElevation;
                        }
                    }

                    // The profile index is recomputed only for the log line. It uses the segment's
                    // end before the rebuild, which keeps the same X and Z.
                    if (verbose) {
                        BlockPos segEnd = segment.getEndPosition();
                        int endDistance = Math.abs(segEnd.getX() - scanOrigin.getX())
                                        + Math.abs(segEnd.getZ() - scanOrigin.getZ());
                        TrackLogger.info("[ELEVATION] Segment {} ({}): currentY={}, targetY={}, elevation={}, profileIndex={}, endPos={}",
                            i, segment.type, currentY, targetY, segmentElevation, endDistance - 1, segEnd.toShortString());
                    }

                    PathSegment adjusted = adjustSegmentElevation(segment, currentY, segmentElevation);
                    if (adjusted != null) {
                        segments.set(i, adjusted);
                        currentY += segmentElevation;
                    }
                }
            }
        }
    }

    /**
     * Post-pass: detect and smooth slope reversals in target Y values.
     *
     * Looks for a drop or rise of at least MIN_REVERSAL_DEPTH against the predecessor that
     * recovers to near the entry height within MAX_REVERSAL_SPAN blocks of flexible segments.
     * Flexible segments in that span are raised (dip) or lowered (peak) towards a linear
     * interpolation from entry to exit height, proportional to their horizontal length.
     */
    private static void smoothSlopeReversals(int[] targetYs, int[] segLengths, boolean[] isFlexible,
                                              int startY, boolean verbose) {
        // A dip or peak needs a segment and at least one later segment to recover on, so fewer
        // than two entries are left alone.
        if (targetYs.length < 2) return;

        final int MIN_REVERSAL_DEPTH = 2; // Minimum Y drop to consider a reversal
        final int MAX_REVERSAL_SPAN = 128;  // Maximum horizontal blocks to smooth over
        final int RECOVERY_TOLERANCE = 2;   // Y must recover within 2 blocks of entry

        int i = 0;
        // The index is advanced by hand so that, after a reversal is smoothed, scanning resumes
        // past its whole span.
        while (i < targetYs.length) {
            // Only flexible segments can start a reversal. Fixed and flat segments are never
            // candidates and are never changed.
            if (!isFlexible[i]) { i++; continue; }

            // Compare targetY against predecessor
            int entryY = i == 0 ? startY : targetYs[i - 1];

            int thisY = targetYs[i];
            // A positive drop means this target sits below the one before it. For example, entry
            // 70 and target 66 give a drop of 4, a dip; entry 70 and target 73 give -3, a peak; a
            // difference of 1 is neither.
            int drop = entryY - thisY;
            boolean isDip = drop >= MIN_REVERSAL_DEPTH;
            boolean isPeak = -drop >= MIN_REVERSAL_DEPTH;

            if (!isDip && !isPeak) { i++; continue; }

            // Look for recovery: measure span and check both criteria together
            int dipEnd = -1;
            // The search runs over the following segments only while they stay flexible and the
            // summed length stays within MAX_REVERSAL_SPAN. The length check comes first, so a
            // long segment ends the search even if it would have recovered.
            int spanBlocks = segLengths[i]; // include dip segment itself
            for (int j = i + 1; j < targetYs.length; j++) {
                spanBlocks += segLengths[j];
                if (spanBlocks > MAX_REVERSAL_SPAN) break;
                if (!isFlexible[j]) break;

                // A dip counts as recovered at the first later target no more than
                // RECOVERY_TOLERANCE below the entry. With entry 70, a target of 68 or higher ends
                // the span.
                if (isDip && targetYs[j] >= entryY - RECOVERY_TOLERANCE) {
                    dipEnd = j;
                    break;
                }
                if (isPeak && targetYs[j] <= entryY + RECOVERY_TOLERANCE) {
                    dipEnd = j;
                    break;
                }
            }
            // Without a recovery inside the limits the candidate is left alone, and the next
            // segment is tried as a new candidate.
            if (dipEnd < 0) { i++; continue; }

            int exitY = targetYs[dipEnd];

            // Linear re-distribution from entryY to exitY across the reversal span
            int totalSpan = 0;
            for (int k = i; k <= dipEnd; k++) totalSpan += segLengths[k];

            int corrected = 0;
            int accSpan = 0;
            // t is taken at each segment's end, so the exit segment gets t = 1 and keeps exitY.
            // Dips are only raised and peaks only lowered. For example, entry 70, exit 69, lengths
            // 10, 10, 20 and targets 66, 67, 69 become 70, 70, 69.
            for (int k = i; k <= dipEnd; k++) {
                accSpan += segLengths[k];
                double t = (double) accSpan / totalSpan;
                int interpolated = (int) Math.round(entryY + t * (exitY - entryY));

                if (isFlexible[k]) {
                    if (isDip && interpolated > targetYs[k]) {
                        targetYs[k] = interpolated;
                        corrected++;
                    } else if (isPeak && interpolated < targetYs[k]) {
                        targetYs[k] = interpolated;
                        corrected++;
                    }
                }
            }

            if (corrected > 0 && verbose) {
                TrackLogger.info("[ELEVATION] Smoothed {} reversal: {} segments raised/lowered over {} blocks (entryY={}, exitY={})",
                    isDip ? "dip" : "peak", corrected, spanBlocks, entryY, exitY);
            }

            // Segments inside a smoothed span are not checked again as new candidates.
            i = dipEnd + 1;
        }
    }

    private record ElevationTotals(int fixedElevation, int flexibleLength) {}

    private static ElevationTotals calculateElevationTotals(List<PathSegment> segments, boolean bankingEnabled) {
        int fixedElevation = 0;
        int flexibleLength = 0;

        for (PathSegment segment : segments) {
            if (isFixedElevationSegment(segment.type)) {
                fixedElevation += segment.getEndPosition().getY() - segment.getStart().getY();
            } else if (isFlexibleElevationSegment(segment.type, bankingEnabled)) {
                flexibleLength += segment.getLength();
            }
        }

        return new ElevationTotals(fixedElevation, flexibleLength);
    }

    /**
     * The role is worked out from a segment's type and its next neighbour, and it decides how
     * every pass treats the segment.
     */
    private enum SegmentElevationRole {
        FIXED, BRIDGE_RAMP, FLAT_CURVE, FLEXIBLE
    }

    /**
     * Classify segment's elevation role based on position in segment list.
     * A BEZIER immediately before a BRIDGE, TUNNEL or ELEVATED_TUNNEL acts as a ramp to the fixed
     * elevation segment and must inherit its Y rather than calculate independently.
     */
    private static SegmentElevationRole classifyElevationRole(List<PathSegment> segments, int index, boolean bankingEnabled) {
        // The order of the checks matters: fixed types win first. Only the directly following
        // segment is looked at for the ramp case, so the last segment can never be a ramp. Banking
        // CURVEs, unattached BEZIERs and every other type fall through to FLEXIBLE.
        PathSegment segment = segments.get(index);
        if (isFixedElevationSegment(segment.type)) {
            return SegmentElevationRole.FIXED;
        }
        if (segment.type == PathSegment.Type.BEZIER
                && index + 1 < segments.size()
                && isFixedElevationSegment(segments.get(index + 1).type)) {
            return SegmentElevationRole.BRIDGE_RAMP;
        }
        if (segment.type == PathSegment.Type.CURVE && !bankingEnabled) {
            return SegmentElevationRole.FLAT_CURVE;
        }
        return SegmentElevationRole.FLEXIBLE;
    }

    private static boolean isFixedElevationSegment(PathSegment.Type type) {
        return type == PathSegment.Type.BRIDGE
            || type == PathSegment.Type.TUNNEL
            || type == PathSegment.Type.ELEVATED_TUNNEL;
    }

    /**
     * Only BEZIER and, when banking is on, CURVE count as flexible when lengths are totalled.
     */
    private static boolean isFlexibleElevationSegment(PathSegment.Type type, boolean bankingEnabled) {
        return type == PathSegment.Type.BEZIER
            || (type == PathSegment.Type.CURVE && bankingEnabled);
    }

    /**
     * The sign is kept and only the size is capped. For example, with a configured ratio of 0.5
     * the cap is 0.33, so -0.4 becomes -0.33.
     */
    private static double clampSlopeRatio(double slopeRatio) {
        double maxDistributionSlope = RailwaysUntoldConfig.getMaxSlopeRatio() * 0.66;
        if (Math.abs(slopeRatio) > maxDistributionSlope) {
            return Math.signum(slopeRatio) * maxDistributionSlope;
        }
        return slopeRatio;
    }

    /**
     * Tracks progress through the elevation distribution pass.
     */
    private static class ElevationProgress {
        /**
         * The index of the segment being handled, used to total the flexible length that remains
         * after it.
         */
        int currentIndex;
        /**
         * The flexible share fixed at the start of the pass, that is, the total change minus the
         * fixed segments' change.
         */
        int remainingElevation;
        /**
         * The sum of the changes actually applied to flexible segments so far, so the last one can
         * make up any rounding difference.
         */
        int elevationDistributed;

        ElevationProgress(int currentIndex, int remainingElevation, int elevationDistributed) {
            this.currentIndex = currentIndex;
            this.remainingElevation = remainingElevation;
            this.elevationDistributed = elevationDistributed;
        }
    }

    /**
     * Main distribution pass: iterate through segments and apply elevation.
     */
    private static void distributeElevationPass(List<PathSegment> segments,
                                                int startHeight,
                                                int remainingElevation,
                                                double slopeRatio,
                                                boolean bankingEnabled) {
        // This runs after ElevationTotals has been computed. currentY tracks the actual end height
        // of the rebuilt chain so far.
        int currentY = startHeight;
        ElevationProgress progress = new ElevationProgress(0, remainingElevation, 0);

        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            progress.currentIndex = i;
            SegmentElevationRole role = classifyElevationRole(segments, i, bankingEnabled);

            if (role == SegmentElevationRole.FIXED || role == SegmentElevationRole.BRIDGE_RAMP) {
                // Fixed segments and ramps are moved to currentY, and currentY advances by their
                // own change.
                currentY = processFixedElevationSegment(segments, i, segment, currentY);
            } else if (role == SegmentElevationRole.FLAT_CURVE) {
                // A flat curve is rebuilt level at currentY, and currentY stays put.
                processNonBankingCurve(segments, i, segment, currentY);
            } else {
                int segmentElevation = calculateSegmentElevation(segments, progress, segment, slopeRatio, bankingEnabled);
                PathSegment adjusted = adjustSegmentElevation(segment, currentY, segmentElevation);
                if (adjusted != null) {
                    segments.set(i, adjusted);
                    currentY += segmentElevation;
                    // Only changes that were really applied are counted, so the final remainder
                    // reflects the actual chain.
                    progress.elevationDistributed += segmentElevation;
                }
            }
        }
    }

    /**
     * Process a fixed-elevation segment (BRIDGE, TUNNEL, ELEVATED_TUNNEL) or a ramp into one.
     */
    private static int processFixedElevationSegment(List<PathSegment> segments, int index, PathSegment segment, int currentY) {
        // The segment's own Y change is read before it is moved. The return value is where the
        // next segment must start.
        int segmentElevation = segment.getEndPosition().getY() - segment.getStart().getY();
        PathSegment adjusted = adjustSegmentStartY(segment, currentY);
        if (adjusted != null) {
            segments.set(index, adjusted);
        }
        return currentY + segmentElevation;
    }

    /**
     * Process a non-banking CURVE segment (zero elevation).
     * Banking curves and BEZIER segments use elevation distribution instead.
     */
    private static void processNonBankingCurve(List<PathSegment> segments, int index, PathSegment segment, int currentY) {
        PathSegment adjusted = adjustSegmentElevation(segment, currentY, 0);
        if (adjusted != null) {
            segments.set(index, adjusted);
        }
    }

    /**
     * Calculate elevation to apply to a BEZIER or banking CURVE segment.
     */
    private static int calculateSegmentElevation(List<PathSegment> segments,
                                                 ElevationProgress progress,
                                                 PathSegment segment,
                                                 double slopeRatio,
                                                 boolean bankingEnabled) {
        int segmentLength = segment.getLength();
        // BEZIER displacement is length-2, so use effective length for elevation calculation
        int effectiveLength = segmentLength;
        if (segment.type == PathSegment.Type.BEZIER) {
            effectiveLength = Math.max(1, segmentLength - 2);
        }
        // The share comes from multiplying by the slope and rounding. For example, effective
        // length 10 at slope 0.1 gives 1.
        int segmentElevation = (int) Math.round(effectiveLength * slopeRatio);

        int remainingFlexibleLength = calculateRemainingFlexibleLength(segments, progress.currentIndex + 1, bankingEnabled);
        // No flexible length after this segment makes it the last flexible one, so it tries to
        // take the whole outstanding remainder. For example, 4 wanted and 2 applied leave 2; at
        // effective length 10 and a configured ratio of 0.5 the cap is round(3.3) = 3, so it takes
        // 2. A remainder over the cap keeps the proportional share instead.
        if (remainingFlexibleLength == 0) {
            int remainder = progress.remainingElevation - progress.elevationDistributed;
            int maxElevationForSegment = (int) Math.round(effectiveLength * RailwaysUntoldConfig.getMaxSlopeRatio() * 0.66);
            if (Math.abs(remainder) <= maxElevationForSegment) {
                segmentElevation = remainder;
            }
        }

        return segmentElevation;
    }

    /**
     * Calculate total length of remaining flexible segments.
     */
    private static int calculateRemainingFlexibleLength(List<PathSegment> segments, int fromIndex, boolean bankingEnabled) {
        int length = 0;
        // Only segments after fromIndex are summed, so the caller passes currentIndex + 1.
        for (int j = fromIndex; j < segments.size(); j++) {
            if (isFlexibleElevationSegment(segments.get(j).type, bankingEnabled)) {
                length += segments.get(j).getLength();
            }
        }
        return length;
    }

    /**
     * Chain segment positions when no elevation needs distribution.
     */
    private static void chainSegmentPositions(List<PathSegment> segments, int startY) {
        // Each segment is moved to start at currentY and keeps its own change. For example, from
        // 64, changes of +2, 0 and -1 give starts of 64, 66 and 66, ending at 65.
        int currentY = startY;

        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            int segmentElevation = segment.getEndPosition().getY() - segment.getStart().getY();
            PathSegment adjusted = adjustSegmentStartY(segment, currentY);
            if (adjusted != null) {
                segments.set(i, adjusted);
            }
            currentY += segmentElevation;
        }
    }

    /**
     * Adjust only the starting Y coordinate of a segment, preserving its elevation change.
     */
    private static PathSegment adjustSegmentStartY(PathSegment segment, int startY) {
        // The segment is rebuilt at a new start height with its current Y change, so the whole
        // shape moves vertically.
        int originalElevation = segment.getEndPosition().getY() - segment.getStart().getY();
        return adjustSegmentElevation(segment, startY, originalElevation);
    }

    /**
     * Clamp segment end elevations to not exceed the terrain height profile + buffer.
     * Flexible curves and BEZIERs ending above that height get capped so they don't float
     * above terrain. The end elevation is reduced without recalculating the full bezier.
     */
    public static void capSegmentHeightsToTerrain(List<PathSegment> segments, int[] heightProfile,
                                                   BlockPos scanOrigin, int buffer) {
        if (heightProfile == null || heightProfile.length == 0) return;

        boolean bankingEnabled = RailwaysUntoldConfig.areBankingCurvesEnabled();
        // No start height is passed in, so the chain's existing first start Y seeds currentY. For
        // an empty list the loop does not run.
        int currentY = segments.isEmpty() ? 0 : segments.get(0).getStart().getY();

        for (int i = 0; i < segments.size(); i++) {
            PathSegment segment = segments.get(i);
            SegmentElevationRole role = classifyElevationRole(segments, i, bankingEnabled);

            if (role == SegmentElevationRole.FIXED || role == SegmentElevationRole.BRIDGE_RAMP) {
                // Fixed elevation segments (bridges, tunnels): terrain check doesn't apply
                currentY = segment.getEndPosition().getY();
                continue;
            }
            if (role == SegmentElevationRole.FLAT_CURVE) {
                // Non-banking curves are flat: endY == currentY, no change needed
                // currentY already correct, just skip to next
                continue;
            }

            // Flexible segments: clamp end elevation to terrain
            BlockPos segEnd = segment.getEndPosition();
            int endDistance = Math.abs(segEnd.getX() - scanOrigin.getX())
                            + Math.abs(segEnd.getZ() - scanOrigin.getZ());
            // Same profile indexing as the distribution pass: Manhattan distance of the end from
            // scanOrigin, minus one. Ends outside the profile are not capped.
            int profileIndex = endDistance - 1;

            if (profileIndex >= 0 && profileIndex < heightProfile.length) {
                int terrainY = heightProfile[profileIndex];
                int maxAllowed = terrainY + buffer;
                int endY = segEnd.getY();

                // Segments are only ever lowered, never raised. For example, terrain 70 and buffer
                // 2 give a limit of 72, so an end at 75 after a start at 71 is rebuilt with a
                // change of 1.
                if (endY > maxAllowed) {
                    int clampedElevation = maxAllowed - currentY;
                    TrackLogger.info("[ELEVATION] Segment {} ({}) height capped: endY {} -> {} (terrain {} + buffer {})",
                        i, segment.type, endY, maxAllowed, terrainY, buffer);
                    PathSegment adjusted = adjustSegmentElevation(segment, currentY, clampedElevation);
                    if (adjusted != null) {
                        segments.set(i, adjusted);
                        // The next segment starts from the capped height, which may be below its
                        // own current start.
                        currentY = maxAllowed;
                        continue;
                    }
                }
            }

            // Update currentY from actual segment end (in case segment was adjusted by distribution)
            currentY = segEnd.getY();
        }
    }

    /**
     * Adjust segment geometry for a new start Y and elevation amount.
     * @param elevationChange The elevation change across this segment (relative to start, not end Y)
     */
    private static PathSegment adjustSegmentElevation(PathSegment segment, int startY, int elevationChange) {
        BlockPos start = segment.getStart();
        // X and Z of the start are kept, and only Y is replaced.
        BlockPos adjustedStart = new BlockPos(start.getX(), startY, start.getZ());

        // This switch expression has no default, so adding a PathSegment.Type constant stops it
        // compiling until a case is added here.
        return switch (segment.type) {
            case BEZIER -> {
                BezierSegment bezier = (BezierSegment) segment;
                // The BEZIER keeps its end X and Z and both directions. Only the end Y is set from
                // startY plus the change, and the curve is rebuilt from these four values.
                BlockPos adjustedEnd = new BlockPos(bezier.end.getX(), startY + elevationChange, bezier.end.getZ());
                yield new BezierSegment(adjustedStart, segment.getStartDirection(), adjustedEnd, bezier.endDirection);
            }
            // The bridge keeps its length and direction, and the requested change is passed to its
            // constructor.
            case BRIDGE -> new BridgeSegment(adjustedStart, segment.getStartDirection(), segment.getLength(), elevationChange);
            case CURVE -> {
                CurveSegment curve = (CurveSegment) segment;
                // The curve keeps its radius and turn side, and the change is passed to the
                // constructor.
                yield new CurveSegment(adjustedStart, segment.getStartDirection(), curve.radius, curve.turnLeft, elevationChange);
            }
            // TunnelSegment's constructor takes no elevation argument, so elevationChange has no
            // effect on tunnels.
            case TUNNEL -> new TunnelSegment(adjustedStart, segment.getStartDirection(), segment.getLength());
            case ELEVATED_TUNNEL -> new ElevatedTunnelSegment(adjustedStart, segment.getStartDirection(), segment.getLength(), elevationChange);
            case SCURVE_45 -> {
                SCurve45Segment scurve = (SCurve45Segment) segment;
                // The S-curve keeps its radius, diagonal length and shift side, and the change is
                // passed to the constructor.
                yield new SCurve45Segment(adjustedStart, segment.getStartDirection(), scurve.radius, scurve.diagonalLength, scurve.shiftLeft, elevationChange);
            }
        };
    }
}
