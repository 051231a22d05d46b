package com.prilevik.railwaysuntold.worldgen.backend;

/**
 * Outcome of {@code TrackGraphOps.ensureRealTrack}. {@code hadExistingTrack}
 * tells the caller whether track was there before this call - true for both
 * real pre-existing track and fake track that was replaced, false only when
 * nothing was there.
 */
public final class TrackEnsureResult {
    /** True if track occupied the position before this call. */
    public final boolean hadExistingTrack;

    private TrackEnsureResult(boolean hadExistingTrack) {
        this.hadExistingTrack = hadExistingTrack;
    }

    public static TrackEnsureResult noTrack() { return new TrackEnsureResult(false); }
    public static TrackEnsureResult existingReal() { return new TrackEnsureResult(true); }
    /** Fake track pre-existed and was replaced with real track. Reports true. */
    public static TrackEnsureResult replacedFake() { return new TrackEnsureResult(true); }
}
