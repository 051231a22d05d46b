package com.prilevik.railwaysuntold.worldgen.placement.support;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers a stream of points into bridge runs and ground stretches, decides per run whether
 * it is placed as decking or on the ground, and hands each part to the {@link Sink} in order.
 * Differences between handlers are captured by {@link Profile}.
 */
public final class SupportRunEngine<P> {

    /**
     * Maximum number of consecutive non-bridge points held as a pending gap; a gap up to this
     * length is absorbed into the next bridge run.
     */
    public static final int BRIDGE_GAP_ABSORB_LIMIT = 8;

    /**
     * Minimum run length for a run to be committed as decking, unless it crosses a deep gap.
     */
    public static final int MIN_BRIDGE_RUN_LENGTH = 4;

    /**
     * What differs between the handlers. {@code minLengthCountsAbsorbedGaps} makes the run length
     * include absorbed gap points instead of only bridge points; {@code deferredBridgeStart}
     * permits {@link #deferStart()}; {@code forcedCommitment} commits every run as decking.
     */
    public record Profile(boolean minLengthCountsAbsorbedGaps, boolean deferredBridgeStart,
                          boolean forcedCommitment) {

        /**
         * STRAIGHT counts only bridge points toward the minimum length. BEZIER also counts
         * absorbed gaps and allows deferStart().
         */
        public static final Profile STRAIGHT = new Profile(false, false, false);
        public static final Profile BEZIER = new Profile(true, true, false);

        /** This profile with forced commitment applied. */
        public Profile forced() {
            // Returns the same instance when it is already forced.
            return forcedCommitment ? this
                    : new Profile(minLengthCountsAbsorbedGaps, deferredBridgeStart, true);
        }
    }

    /** The handler-supplied classification and placement callbacks. */
    public interface Sink<P> {
        /** Whether the point should be carried by a bridge. */
        boolean isBridge(P point);

        /** Whether the point lies over a gap deep enough to force a bridge commitment. */
        boolean isDeepGap(P point);

        /** Called for every bridge point as it is accepted. */
        default void onBridgePoint(P point) {}

        void placeDeckingRun(List<P> points);

        void placeGroundRun(List<P> points);

        void placeGroundGap(List<P> gapPoints);

        void placeGroundPoint(P point);

        /** Whether the deferred start lies over a deep gap. */
        default boolean deferredStartIsDeepGap() {
            return false;
        }

        /** Places the deferred start as decking. */
        default void placeDeckingDeferredStart() {}

        /** Places the deferred start on the ground. */
        default void placeGroundDeferredStart() {}
    }

    private final Profile profile;
    private final Sink<P> sink;
    private final List<P> bridgeRun = new ArrayList<>();
    private final List<P> pendingGap = new ArrayList<>();
    private int qualifyingCount = 0;
    private boolean deferredStartActive = false;
    private boolean usedBridge;
    private boolean finished;

    public SupportRunEngine(Profile profile, Sink<P> sink) {
        this.profile = profile;
        this.sink = sink;
    }

    /**
     * Marks the stream start as deferred: it is placed together with the first flushed run,
     * as decking or ground, and counts toward that run's length.
     */
    public void deferStart() {
        if (!profile.deferredBridgeStart()) {
            throw new IllegalStateException("deferStart() requires Profile.deferredBridgeStart");
        }
        deferredStartActive = true;
    }

    /**
     * Accepts the next point. Bridge points extend the buffered run (absorbing any pending gap);
     * other points are held as a gap until it exceeds {@link #BRIDGE_GAP_ABSORB_LIMIT}, at which
     * point the buffered run is flushed and the gap is placed on the ground.
     */
    public void accept(P point) {
        if (finished) {
            throw new IllegalStateException("accept() after finish()");
        }
        if (sink.isBridge(point)) {
            sink.onBridgePoint(point);
            // The gap is appended before the point so the run keeps stream order.
            bridgeRun.addAll(pendingGap);
            pendingGap.clear();
            bridgeRun.add(point);
            ++qualifyingCount;
        } else if (pendingGap.size() < BRIDGE_GAP_ABSORB_LIMIT) {
            pendingGap.add(point);
        } else {
            if (!bridgeRun.isEmpty()) {
                // flushRun() appends pendingGap to a committed run, so emptying it first keeps
                // this gap off the deck.
                List<P> gap = new ArrayList<>(pendingGap); // kept out of the run: it goes on the ground
                pendingGap.clear();
                flushRun();
                pendingGap.addAll(gap);
            }
            sink.placeGroundGap(pendingGap);
            pendingGap.clear();
            sink.placeGroundPoint(point);
        }
    }

    /** Ends the stream: flush the buffered run and any remaining gap. */
    public void finish() {
        if (finished) {
            throw new IllegalStateException("finish() called twice");
        }
        finished = true;
        // When this run commits, flushRun() appends the trailing gap of up to 8 points to the
        // deck. Otherwise the gap goes on the ground below.
        if (!bridgeRun.isEmpty()) {
            flushRun();
        } else if (deferredStartActive) {
            sink.placeGroundDeferredStart();
            deferredStartActive = false;
        }
        // This may pass an empty list, so sinks must accept one.
        sink.placeGroundGap(pendingGap);
        pendingGap.clear();
    }

    public boolean usedBridge() {
        return usedBridge;
    }

    private void flushRun() {
        boolean commit = profile.forcedCommitment();
        if (!commit) {
            // Example: 3 bridge points with 2 absorbed gap points count as 3 under STRAIGHT
            // (ground) and 5 under BEZIER (decking). A deferred start adds 1.
            int count = (profile.minLengthCountsAbsorbedGaps() ? bridgeRun.size() : qualifyingCount)
                    + (deferredStartActive ? 1 : 0);
            boolean overDeepGap = deferredStartActive && sink.deferredStartIsDeepGap();
            for (int i = 0; !overDeepGap && i < bridgeRun.size(); i++) {
                if (sink.isDeepGap(bridgeRun.get(i))) overDeepGap = true;
            }
            // Short runs go on the ground unless they cross a deep gap.
            commit = count >= MIN_BRIDGE_RUN_LENGTH || overDeepGap;
        }
        if (commit) {
            // From accept() the gap is already empty here; only finish() reaches this with
            // trailing points.
            bridgeRun.addAll(pendingGap);
            pendingGap.clear();
            if (deferredStartActive) sink.placeDeckingDeferredStart();
            sink.placeDeckingRun(bridgeRun);
            usedBridge = true;
        } else {
            if (deferredStartActive) sink.placeGroundDeferredStart();
            sink.placeGroundRun(bridgeRun);
        }
        // Cleared after every flush, so the deferred start is placed at most once, with the first
        // flushed run.
        deferredStartActive = false;
        bridgeRun.clear();
        qualifyingCount = 0;
    }
}
