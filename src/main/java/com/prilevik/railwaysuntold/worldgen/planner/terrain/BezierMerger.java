package com.prilevik.railwaysuntold.worldgen.planner.terrain;

import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges consecutive Bezier segments where the combined length
 * stays within a maximum threshold.
 *
 * Two beziers merge when:
 * <ul>
 *   <li>Types match (both BEZIER)</li>
 *   <li>End direction of first equals start direction of second (tangent continuity)</li>
 *   <li>Start of second matches end of first in X and Z</li>
 *   <li>Combined distance from first start to second end {@code <=} MAX_MERGED_LENGTH</li>
 * </ul>
 */
public final class BezierMerger {

    /**
     * Maximum distance (blocks) from start to end of a merged bezier.
     */
    private static final int MAX_MERGED_LENGTH = 40;

    private BezierMerger() {
    }

    /**
     * Scan for consecutive merge-able Bezier pairs and replace each run
     * with a single merged Bezier.
     *
     * @param segments segment list
     * @return merged segment list (non-bezier segments are passed through unchanged);
     *         lists with fewer than two segments are returned as-is
     */
    public static List<PathSegment> mergeConsecutiveBeziers(List<PathSegment> segments) {
        // With fewer than two segments the input list itself is returned, not a copy; longer
        // inputs always produce a new list.
        if (segments.size() < 2) return segments;

        List<PathSegment> merged = new ArrayList<>();
        int i = 0;

        while (i < segments.size()) {
            PathSegment current = segments.get(i);
            if (current.type != PathSegment.Type.BEZIER) {
                merged.add(current);
                i++;
                continue;
            }

            // Start a merge run at this bezier
            BezierSegment firstBezier = (BezierSegment) current;
            BezierSegment lastBezier = firstBezier;
            int j = i + 1;

            while (j < segments.size()) {
                PathSegment next = segments.get(j);
                if (next.type != PathSegment.Type.BEZIER) break;

                BezierSegment nextBezier = (BezierSegment) next;

                // Tangent continuity: last end direction must match next start direction
                if (lastBezier.endDirection != nextBezier.getStartDirection()) break;

                // Proximity: start of next must match end of current in X and Z
                boolean endsApart = !lastBezier.end.equals(nextBezier.getStart());
                if (endsApart) {
                    // Ends that differ only in Y still join, but the merged bezier keeps only the
                    // outer endpoints, so any Y step between pieces is lost.
                    int xzGap = Math.abs(lastBezier.end.getX() - nextBezier.getStart().getX())
                               + Math.abs(lastBezier.end.getZ() - nextBezier.getStart().getZ());
                    if (xzGap > 0) break; // Ends may differ only in Y
                }

                // Length check: combined distance must fit within threshold
                int combinedLength = firstBezier.getStart().distManhattan(nextBezier.end);
                if (combinedLength > MAX_MERGED_LENGTH) break;

                lastBezier = nextBezier;
                j++;
            }

            // j past i + 1 means at least one later bezier was absorbed; jumping i to j skips
            // them, and the segment that stopped the run is handled next by the outer loop.
            if (j > i + 1) {
                // Merged: replace the run with a single bezier
                BezierSegment mergedBezier = new BezierSegment(
                    firstBezier.getStart(),
                    firstBezier.getStartDirection(),
                    lastBezier.end,
                    lastBezier.endDirection
                );
                merged.add(mergedBezier);
                i = j;
            } else {
                // No merge — pass through unchanged
                merged.add(firstBezier);
                i++;
            }
        }

        return merged;
    }
}
