// Stand-in for Immersive Railroading's PlacementInfo. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.util;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.library.TrackDirection;
import cam72cam.mod.math.Vec3d;

/**
 * Where a piece is placed: a position (relative to the corner of the block the builder is given),
 * the hand it bends to, its compass yaw (South 0, East 90, North 180, West 270) and an optional
 * curve control point (relative to the same corner).
 */
public class PlacementInfo {
    public final Vec3d placementPosition;
    public final TrackDirection direction;
    public final float yaw;
    @Nullable
    public final Vec3d control;

    public PlacementInfo(Vec3d placementPosition, TrackDirection direction, float yaw, @Nullable Vec3d control) {
        this.placementPosition = placementPosition;
        this.direction = direction;
        this.yaw = yaw;
        this.control = control;
    }
}
