// Stand-in for Immersive Railroading's TrackDirection. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.library;

/** The hand a turn or switch bends to; NONE for pieces that do not bend. */
public enum TrackDirection {
    NONE, LEFT, RIGHT
}
