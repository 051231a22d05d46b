// Stand-in for UMC's Vec3i. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.mod.math;

/** An integer block position. */
public class Vec3i {
    public final int x;
    public final int y;
    public final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3i add(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "Vec3i(" + x + ", " + y + ", " + z + ")";
    }
}
