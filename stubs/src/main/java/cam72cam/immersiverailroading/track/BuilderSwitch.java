// Stand-in for Immersive Railroading's BuilderSwitch. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cam72cam.immersiverailroading.library.TrackItems;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

/**
 * A turnout: the turn of the settings (radius, degrees, hand) plus a straight through track long
 * enough to reach as far along the placement yaw as the turn does. The whole turnout is one piece,
 * its parent tile (holding the switch's info) at {@link #pos}; cells where the straight lies over
 * the turn record the turn as replaced.
 */
public class BuilderSwitch extends BuilderBase {
    private final BuilderTurn turnBuilder;
    private final BuilderStraight straightBuilder;

    public BuilderSwitch(RailInfo info, World world, Vec3i pos) {
        super(info, world, pos);
        this.turnBuilder = new BuilderTurn(info.withSettings(s -> s.type = TrackItems.TURN), world, pos);
        double[] through = heading(info.placementInfo.yaw);
        long reach = 0;
        for (TrackBase track : turnBuilder.getTracksForRender()) {
            Vec3i cell = track.getPos();
            reach = Math.max(reach, Math.round((cell.x - pos.x) * through[0] + (cell.z - pos.z) * through[1]));
        }
        int straightLength = (int) reach + 1;
        this.straightBuilder = new BuilderStraight(info.withSettings(s -> {
            s.type = TrackItems.STRAIGHT;
            s.length = straightLength;
        }), world, pos);
    }

    @Override
    public List<VecYPR> getRenderData() {
        List<VecYPR> points = new ArrayList<>(straightBuilder.getRenderData());
        points.addAll(turnBuilder.getRenderData());
        return points;
    }

    @Override
    public List<TrackBase> getTracksForRender() {
        Map<Vec3i, TrackBase> tracks = new LinkedHashMap<>();
        for (TrackBase track : straightBuilder.getTracksForRender()) tracks.putIfAbsent(track.getPos(), track);
        for (TrackBase track : turnBuilder.getTracksForRender()) tracks.putIfAbsent(track.getPos(), track);
        return new ArrayList<>(tracks.values());
    }

    @Override
    public void build() {
        Set<Vec3i> turnCells = new HashSet<>();
        for (TrackBase track : turnBuilder.getTracksForRender()) turnCells.add(track.getPos());
        Set<Vec3i> straightCells = new HashSet<>();
        for (TrackBase track : straightBuilder.getTracksForRender()) straightCells.add(track.getPos());
        for (TrackBase track : getTracksForRender()) {
            Vec3i cell = track.getPos();
            boolean overlap = !cell.equals(pos) && turnCells.contains(cell) && straightCells.contains(cell);
            placeRail(cell, overlap ? turnBuilder.info : null);
        }
    }
}
