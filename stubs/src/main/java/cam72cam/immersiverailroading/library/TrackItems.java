// Stand-in for Immersive Railroading's TrackItems. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.library;

/** The kinds of track piece a blueprint builds. */
public enum TrackItems {
    /**
     * This stub has only four kinds of piece; Immersive Railroading defines more, such as slopes
     * and turntables.
     */
    STRAIGHT, TURN, SWITCH, CUSTOM
}
