// Stand-in for Immersive Railroading's SwitchState. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.library;

/** The state a switch is set to (NONE for track that is no switch). */
public enum SwitchState {
    /**
     * This stub lacks the TURN state that Immersive Railroading has.
     */
    NONE, STRAIGHT
}
