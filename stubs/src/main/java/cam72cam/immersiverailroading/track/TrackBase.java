// Stand-in for Immersive Railroading's TrackBase. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.track;

import cam72cam.mod.math.Vec3i;

/** One cell of a track piece. */
public class TrackBase {
    protected final BuilderBase builder;
    private final Vec3i pos;

    public TrackBase(BuilderBase builder, Vec3i pos) {
        this.builder = builder;
        this.pos = pos;
    }

    public Vec3i getPos() {
        return pos;
    }
}
