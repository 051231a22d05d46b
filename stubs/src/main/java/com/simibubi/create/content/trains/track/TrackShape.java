// Stand-in for Create's TrackShape: the way a track block runs through its block. Holds only what Railways
// Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.List;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum TrackShape implements StringRepresentable {
    /** Straight along Z (north-south). */
    ZO("z_ortho", 0, 0, 1),
    /** Straight along X (east-west). */
    XO("x_ortho", 1, 0, 0),
    /** Diagonal from north-west to south-east (x and z grow together). */
    PD("pos_diag", 1, 0, 1),
    /** Diagonal from north-east to south-west. */
    ND("neg_diag", -1, 0, 1),
    /** Ascending toward north. */
    AN("ascending_north", 0, 1, -1),
    /** Ascending toward south. */
    AS("ascending_south", 0, 1, 1),
    /** Ascending toward east. */
    AE("ascending_east", 1, 1, 0),
    /** Ascending toward west. */
    AW("ascending_west", -1, 1, 0),
    NONE("none");

    private final String name;
    private final List<Vec3> axes;

    TrackShape(String name) {
        this.name = name;
        this.axes = List.of();
    }

    TrackShape(String name, double x, double y, double z) {
        this.name = name;
        this.axes = List.of(new Vec3(x, y, z));
    }

    /** The direction(s) the track runs in; each runs from one end of the block to the other. */
    public List<Vec3> getAxes() { return axes; }

    public boolean isSlope() { return this == AN || this == AS || this == AE || this == AW; }

    @Override
    public String getSerializedName() { return name; }
}
