// Stand-in for Immersive Railroading's VecYPR. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.track;

import cam72cam.mod.math.Vec3d;

/** A point on a piece's centre line with the compass yaw the track runs at there. */
public class VecYPR extends Vec3d {
    public final float yaw;

    public VecYPR(double x, double y, double z, float yaw) {
        super(x, y, z);
        this.yaw = yaw;
    }
}
