/*
 * Record of seven flags that tell callers which optional track features a backend offers.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

/**
 * Static description of what a backend can do.
 */
public record BackendCapabilities(
        boolean supportsTrainSpawning,
        boolean supportsFunctionalStations,
        boolean supportsSignals,
        boolean supportsTrackGraph,
        boolean supportsDiagonals,
        boolean supportsSupportPaving,
        boolean supportsBlockstateTracks
) {
    /**
     * All seven flags are false; NoopTrackBackend reports this value.
     */
    public static final BackendCapabilities NONE = new BackendCapabilities(
            false, false, false, false, false, false, false);
}
