/*
 * Tests the pure decision functions for splitting a straight edge and coalescing a run of nodes in
 * Create's graph. Most cases set several blocking flags at once, so each expected verdict fixes
 * the order of the checks: the first condition in that order decides which reason is reported.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.worldgen.integration.create.util.GraphSurgeryPolicy.CoalesceVerdict;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.GraphSurgeryPolicy.SplitVerdict;

import org.junit.jupiter.api.Test;

class GraphSurgeryPolicyTest {

    @Test
    void splitIsRefusedForTheFirstBlockingReasonInOrder() {
        // With only the first flag set, the split is allowed; the first flag is the one
        // requirement.
        assertEquals(SplitVerdict.OK, GraphSurgeryPolicy.decideSplit(true, false, false, false, false));
        // With the first flag false, NO_STRAIGHT_EDGE wins even though every other flag is set.
        assertEquals(SplitVerdict.NO_STRAIGHT_EDGE, GraphSurgeryPolicy.decideSplit(false, true, true, true, true));
        assertEquals(SplitVerdict.EDGE_OCCUPIED, GraphSurgeryPolicy.decideSplit(true, true, true, true, true));
        // Once the edge is unoccupied, the fourth flag outranks the fifth: TRAIN_COMMITTED is
        // reported even when a train is also nearby.
        assertEquals(SplitVerdict.TRAIN_COMMITTED, GraphSurgeryPolicy.decideSplit(true, false, false, true, true));
        assertEquals(SplitVerdict.TRAIN_NEARBY, GraphSurgeryPolicy.decideSplit(true, false, false, false, true));
    }

    @Test
    void coalesceKeepsNativePitchNodesAndNodesTrainsNeed() {
        assertEquals(CoalesceVerdict.OK, GraphSurgeryPolicy.decideCoalesce(true, false, false, false, false, false));
        assertEquals(CoalesceVerdict.NOT_A_PLAIN_RUN, GraphSurgeryPolicy.decideCoalesce(false, true, true, true, true, true));
        assertEquals(CoalesceVerdict.EDGE_OCCUPIED, GraphSurgeryPolicy.decideCoalesce(true, true, true, true, true, true));
        // The third flag gives NATIVE_PITCH, which ranks below the plain-run and occupancy checks
        // but above both train checks.
        assertEquals(CoalesceVerdict.NATIVE_PITCH, GraphSurgeryPolicy.decideCoalesce(true, false, true, true, true, true));
        assertEquals(CoalesceVerdict.TRAIN_COMMITTED, GraphSurgeryPolicy.decideCoalesce(true, false, false, true, false, true));
        // With the fourth flag clear, the sixth flag alone gives TRAIN_NEARBY.
        assertEquals(CoalesceVerdict.TRAIN_NEARBY, GraphSurgeryPolicy.decideCoalesce(true, false, false, false, false, true));
    }
}
