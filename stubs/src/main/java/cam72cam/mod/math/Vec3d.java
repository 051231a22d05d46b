// Stand-in for UMC's Vec3d. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.mod.math;

/** A position or offset in blocks. */
public class Vec3d {
    public final double x;
    public final double y;
    public final double z;

    public Vec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "Vec3d(" + x + ", " + y + ", " + z + ")";
    }
}
