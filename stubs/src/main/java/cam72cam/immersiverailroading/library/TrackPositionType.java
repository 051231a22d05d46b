// Stand-in for Immersive Railroading's TrackPositionType. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.library;

/** How a piece snaps to the placement position (FIXED: exactly where it is placed). */
public enum TrackPositionType {
    /**
     * This stub has only FIXED; Immersive Railroading has further snapping types.
     */
    FIXED
}
