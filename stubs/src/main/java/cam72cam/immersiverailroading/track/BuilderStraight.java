// Stand-in for Immersive Railroading's BuilderStraight. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.immersiverailroading.track;

import java.util.ArrayList;
import java.util.List;

import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.math.Vec3d;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

/** A level straight of {@code settings.length} cells (both end cells counted) along the placement yaw. */
public class BuilderStraight extends BuilderBase {
    public BuilderStraight(RailInfo info, World world, Vec3i pos) {
        super(info, world, pos);
    }

    @Override
    public List<VecYPR> getRenderData() {
        Vec3d start = info.placementInfo.placementPosition;
        float yaw = info.placementInfo.yaw;
        double[] step = heading(yaw);
        double distance = Math.max(0, info.settings.length - 1);
        int samples = (int) Math.ceil(distance / SAMPLE_STEP);
        List<VecYPR> points = new ArrayList<>(samples + 1);
        for (int i = 0; i <= samples; i++) {
            double along = samples == 0 ? 0 : distance * i / samples;
            points.add(new VecYPR(start.x + step[0] * along, start.y, start.z + step[1] * along, yaw));
        }
        return points;
    }
}
