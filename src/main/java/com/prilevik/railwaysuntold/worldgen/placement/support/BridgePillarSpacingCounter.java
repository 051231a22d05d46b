package com.prilevik.railwaysuntold.worldgen.placement.support;

/**
 * Running index of deck rows along one line of track. Shared by the passes over a head's
 * successive segments, so railing patterns and pier spacing continue across segment joins
 * instead of restarting at each segment.
 */
final class BridgePillarSpacingCounter {

    private int longitudinal;

    /** The index of the next deck row along the line. */
    int nextLongitudinal() {
        return longitudinal++;
    }
}
