// Stand-in for Immersive Railroading's BuilderTurn. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.immersiverailroading.track;

import java.util.ArrayList;
import java.util.List;

import cam72cam.immersiverailroading.library.TrackDirection;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.math.Vec3d;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

/**
 * A level circular turn of radius {@code settings.length - 1} through {@code settings.degrees},
 * starting along the placement yaw. RIGHT turns toward increasing compass yaw (South to East),
 * LEFT toward decreasing yaw.
 */
public class BuilderTurn extends BuilderBase {
    public BuilderTurn(RailInfo info, World world, Vec3i pos) {
        super(info, world, pos);
    }

    @Override
    public List<VecYPR> getRenderData() {
        Vec3d start = info.placementInfo.placementPosition;
        float yaw = info.placementInfo.yaw;
        int hand = info.placementInfo.direction == TrackDirection.LEFT ? -1 : 1;
        double radius = Math.max(1, info.settings.length - 1);
        double degrees = info.settings.degrees;
        double[] toCentre = heading(yaw + hand * 90);
        int samples = Math.max(1, (int) Math.ceil(radius * Math.toRadians(Math.abs(degrees)) / SAMPLE_STEP));
        List<VecYPR> points = new ArrayList<>(samples + 1);
        for (int i = 0; i <= samples; i++) {
            double angle = degrees * i / samples;
            double[] fromCentre = heading(yaw + hand * (angle + 90));
            points.add(new VecYPR(
                    start.x + radius * (toCentre[0] - fromCentre[0]),
                    start.y,
                    start.z + radius * (toCentre[1] - fromCentre[1]),
                    (float) (yaw + hand * angle)));
        }
        return points;
    }
}
