package com.prilevik.railwaysuntold.worldgen.integration.ir;

/**
 * Pure decision for what to do with the pad cell below IR track, kept free of level access:
 * the caller does the world reads and hands plain booleans here.
 */
public final class IRFoundationPolicy {

    private IRFoundationPolicy() {}

    public enum Action {
        /** Nothing to do. */
        NONE,
        /** Sturdy but falling pad cell with fill available: expose it for the fill. */
        EXPOSE_FOR_FILL,
        /** Replaceable pad cell with fill available: leave it for the fill. */
        LEAVE_FOR_FILL,
        /** Place a foundation block. */
        PLACE_FOUNDATION
    }

    /**
     * @param irRailBelow          the pad cell is itself one of our own IR rails
     * @param faceSturdy           the pad cell has a sturdy top face
     * @param falling              the pad cell is a falling block
     * @param replaceable          the pad cell is replaceable
     * @param fillAvailable        fill is available for the pad cell
     */
    public static Action decide(boolean irRailBelow, boolean faceSturdy, boolean falling, boolean replaceable,
                                boolean fillAvailable) {
        // One of our own IR rails is never changed by the foundation logic.
        if (irRailBelow) return Action.NONE;

        if (faceSturdy) {
            // A sturdy, non-falling surface already supports the rail.
            if (!falling) return Action.NONE;
            // A sturdy but falling cell gets a foundation only when there is no fill to replace
            // it.
            return fillAvailable ? Action.EXPOSE_FOR_FILL : Action.PLACE_FOUNDATION;
        }

        // A replaceable cell without fill, and any cell that is neither sturdy nor replaceable,
        // falls through to a foundation.
        if (replaceable && fillAvailable) return Action.LEAVE_FOR_FILL;

        return Action.PLACE_FOUNDATION;
    }
}
