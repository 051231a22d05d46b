// Stand-in for Immersive Railroading's TrackSmoothing. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.library;

/** Which ends of a graded piece ease into level track. */
public enum TrackSmoothing {
    BOTH, NEITHER
}
