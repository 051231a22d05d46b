package com.prilevik.railwaysuntold.worldgen.head.state;

/**
 * The curve history of one head: blocks laid since the last curve, the last two curve turn
 * directions and whether the last placement was an emergency curve. Steering and avoidance read it
 * to avoid S-bends too close together.
 */
public class CurveTrackingState {

    /** Turn direction of a curve; the value is what the save stores (left &lt; 0 &lt; right). */
    public enum CurveDirection {
        LEFT(-1), NONE(0), RIGHT(1);

        private final int value;

        CurveDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The direction stored as {@code value}; unknown values read as NONE. */
        public static CurveDirection fromValue(int value) {
            return value < 0 ? LEFT : value > 0 ? RIGHT : NONE;
        }

        public static CurveDirection of(boolean turnLeft) {
            return turnLeft ? LEFT : RIGHT;
        }
    }

    private int blocksSinceLastCurve;
    private CurveDirection previous = CurveDirection.NONE;
    private CurveDirection prior = CurveDirection.NONE;
    private boolean lastPlacementWasEmergencyCurve;

    /** A curve was laid: shift the history and restart the block count. */
    public void recordCurve(CurveDirection direction, boolean emergency) {
        prior = previous;
        previous = direction;
        blocksSinceLastCurve = 0;
        lastPlacementWasEmergencyCurve = emergency;
    }

    /** Non-curve track of {@code blocks} length was laid. */
    public void recordStraight(int blocks) {
        blocksSinceLastCurve += Math.max(0, blocks);
        lastPlacementWasEmergencyCurve = false;
    }

    /** Restores the saved history. */
    public void restore(int blocksSinceLastCurve, int previousValue, int priorValue, boolean emergency) {
        this.blocksSinceLastCurve = blocksSinceLastCurve;
        this.previous = CurveDirection.fromValue(previousValue);
        this.prior = CurveDirection.fromValue(priorValue);
        this.lastPlacementWasEmergencyCurve = emergency;
    }

    public int getBlocksSinceLastCurve() {
        return blocksSinceLastCurve;
    }

    public CurveDirection getPreviousCurveDirection() {
        return previous;
    }

    public CurveDirection getPriorCurveDirection() {
        return prior;
    }

    public boolean wasLastPlacementEmergencyCurve() {
        return lastPlacementWasEmergencyCurve;
    }
}
