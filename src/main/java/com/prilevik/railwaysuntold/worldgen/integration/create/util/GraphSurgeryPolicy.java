/*
 * Turns facts a caller has already gathered about a track edge into a verdict on whether the edge
 * may be split in two or merged into a longer run. Each decision checks its conditions in a fixed
 * order and returns the first one that fails, so a caller gets a single reason even when several
 * apply. OK comes back only when every check passes. Geometry and edge-point checks come before
 * the train checks.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create.util;

public final class GraphSurgeryPolicy {

    private GraphSurgeryPolicy() {}

    public enum SplitVerdict {
        OK,
        NO_STRAIGHT_EDGE,
        EDGE_OCCUPIED,
        TRAIN_COMMITTED,
        TRAIN_NEARBY
    }

    public static SplitVerdict decideSplit(
        boolean bothDirectedEdgesStraight,
        boolean edgeCarriesPointsOrIntersections,
        boolean trainOnEitherEndpoint,
        boolean trainPathUsesEdge,
        boolean trainWithinClearance
    ) {
        if (!bothDirectedEdgesStraight) {
            return SplitVerdict.NO_STRAIGHT_EDGE;
        }
        if (edgeCarriesPointsOrIntersections) {
            return SplitVerdict.EDGE_OCCUPIED;
        }
        // Standing on an endpoint and having the edge in a planned path both give TRAIN_COMMITTED;
        // being merely close gives the weaker TRAIN_NEARBY.
        if (trainOnEitherEndpoint || trainPathUsesEdge) {
            return SplitVerdict.TRAIN_COMMITTED;
        }
        if (trainWithinClearance) {
            return SplitVerdict.TRAIN_NEARBY;
        }
        return SplitVerdict.OK;
    }

    public enum CoalesceVerdict {
        OK,
        NOT_A_PLAIN_RUN,
        EDGE_OCCUPIED,
        NATIVE_PITCH,
        TRAIN_COMMITTED,
        TRAIN_NEARBY
    }

    public static CoalesceVerdict decideCoalesce(
        boolean plainCollinearRun,
        boolean edgeCarriesPointsOrIntersections,
        boolean onNativePitch,
        boolean trainOnNodeOrNeighbours,
        boolean trainPathUsesEdge,
        boolean trainWithinClearance
    ) {
        if (!plainCollinearRun) {
            return CoalesceVerdict.NOT_A_PLAIN_RUN;
        }
        if (edgeCarriesPointsOrIntersections) {
            return CoalesceVerdict.EDGE_OCCUPIED;
        }
        // Coalescing has one extra check. It runs ahead of the train checks, so a node on the
        // native pitch is refused whatever the trains are doing.
        if (onNativePitch) {
            return CoalesceVerdict.NATIVE_PITCH;
        }
        if (trainOnNodeOrNeighbours || trainPathUsesEdge) {
            return CoalesceVerdict.TRAIN_COMMITTED;
        }
        if (trainWithinClearance) {
            return CoalesceVerdict.TRAIN_NEARBY;
        }
        return CoalesceVerdict.OK;
    }
}
