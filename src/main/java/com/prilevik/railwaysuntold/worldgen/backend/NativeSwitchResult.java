/*
 * Outcome of a backend-native switch placement, tagged by a Status and created only through the
 * static factories. Only SUCCESS carries the through and branch endpoints and the branch curve;
 * the other three statuses leave all three fields null.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import net.minecraft.core.BlockPos;

/** Result from a backend-native switch placement. */
public final class NativeSwitchResult {
    /**
     * UNSUPPORTED is what TrackBackend's default placeNativeSwitch returns. RETRY and FAILURE
     * follow the retry/failure split used by the other placement result types.
     */
    public enum Status { UNSUPPORTED, SUCCESS, RETRY, FAILURE }

    public final Status status;
    public final BlockPos throughEndpoint;
    public final BlockPos branchEndpoint;
    public final BezierConnectionResult branchCurve;

    private NativeSwitchResult(Status status, BlockPos throughEndpoint, BlockPos branchEndpoint,
                               BezierConnectionResult branchCurve) {
        this.status = status;
        this.throughEndpoint = throughEndpoint;
        this.branchEndpoint = branchEndpoint;
        this.branchCurve = branchCurve;
    }

    public static NativeSwitchResult unsupported() {
        return new NativeSwitchResult(Status.UNSUPPORTED, null, null, null);
    }

    public static NativeSwitchResult retry() {
        return new NativeSwitchResult(Status.RETRY, null, null, null);
    }

    public static NativeSwitchResult failure() {
        return new NativeSwitchResult(Status.FAILURE, null, null, null);
    }

    /**
     * The fields are stored as given, with no null checks.
     */
    public static NativeSwitchResult success(BlockPos throughEndpoint, BlockPos branchEndpoint,
                                             BezierConnectionResult branchCurve) {
        return new NativeSwitchResult(Status.SUCCESS, throughEndpoint, branchEndpoint, branchCurve);
    }
}
