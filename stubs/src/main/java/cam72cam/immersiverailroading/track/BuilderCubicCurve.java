// Stand-in for Immersive Railroading's BuilderCubicCurve. Holds only what Railways Untold calls.
package cam72cam.immersiverailroading.track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import cam72cam.immersiverailroading.library.TrackDirection;
import cam72cam.immersiverailroading.util.PlacementInfo;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.math.Vec3d;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

/**
 * A cubic Bezier piece from the placement to the custom end (whose yaw points back along the
 * piece). A side's control point is the placement's own control point, or lies along its yaw at half
 * the horizontal distance between the ends times the curvosity. A curve longer than
 * {@link #MAX_PIECE_LENGTH} is built as consecutive sub-pieces, each its own piece with its own
 * parent tile.
 */
public class BuilderCubicCurve extends BuilderBase {
    /** The longest curve built as one piece: a quarter circle of radius 101. */
    static final double MAX_PIECE_LENGTH = 101 * 2 * Math.PI / 4;
    private static final int LENGTH_SAMPLES = 64;

    /** The four control points, relative to the corner of block {@link #pos}. */
    private final double[][] curve;
    private final double length;
    @Nullable
    private final List<BuilderBase> subBuilders;

    public BuilderCubicCurve(RailInfo info, World world, Vec3i pos) {
        super(info, world, pos);
        PlacementInfo start = info.placementInfo;
        PlacementInfo end = info.customInfo;
        if (end == null) {
            throw new IllegalArgumentException("A custom piece needs its end placement");
        }
        double[] p0 = xyz(start.placementPosition);
        double[] p3 = xyz(end.placementPosition);
        double reach = Math.hypot(p3[0] - p0[0], p3[2] - p0[2]) * info.settings.curvosity / 2;
        this.curve = new double[][] {p0, controlPoint(start, p0, reach), controlPoint(end, p3, reach), p3};
        this.length = measure(curve);
        this.subBuilders = length > MAX_PIECE_LENGTH ? split() : null;
    }

    /** The sub-pieces of a long curve, in order; null when the curve is one piece. */
    @Nullable
    public List<BuilderBase> getSubBuilders() {
        return subBuilders;
    }

    @Override
    public List<VecYPR> getRenderData() {
        int samples = Math.max(1, (int) Math.ceil(2 * length / SAMPLE_STEP));
        List<VecYPR> points = new ArrayList<>(samples + 1);
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            double[] p = point(curve, t);
            double[] d = derivative(curve, t);
            points.add(new VecYPR(p[0], p[1], p[2], yawOf(d[0], d[2], info.placementInfo.yaw)));
        }
        return points;
    }

    @Override
    public List<TrackBase> getTracksForRender() {
        if (subBuilders == null) {
            return super.getTracksForRender();
        }
        Map<Vec3i, TrackBase> tracks = new LinkedHashMap<>();
        for (BuilderBase sub : subBuilders) {
            for (TrackBase track : sub.getTracksForRender()) {
                tracks.putIfAbsent(track.getPos(), track);
            }
        }
        return new ArrayList<>(tracks.values());
    }

    @Override
    public boolean canBuild() {
        if (subBuilders == null) {
            return super.canBuild();
        }
        for (BuilderBase sub : subBuilders) {
            if (!sub.canBuild()) return false;
        }
        return true;
    }

    @Override
    public void build() {
        if (subBuilders == null) {
            super.build();
            return;
        }
        for (BuilderBase sub : subBuilders) {
            sub.build();
        }
    }

    private List<BuilderBase> split() {
        int pieces = (int) Math.ceil(length / MAX_PIECE_LENGTH);
        List<BuilderBase> subs = new ArrayList<>(pieces);
        for (int i = 0; i < pieces; i++) {
            double[][] part = segment(curve, (double) i / pieces, (double) (i + 1) / pieces);
            int ox = (int) Math.floor(part[0][0]);
            int oy = (int) Math.floor(part[0][1] + 1e-6);
            int oz = (int) Math.floor(part[0][2]);
            PlacementInfo from = new PlacementInfo(shifted(part[0], ox, oy, oz), TrackDirection.NONE,
                    yawOf(part[1][0] - part[0][0], part[1][2] - part[0][2], info.placementInfo.yaw),
                    shifted(part[1], ox, oy, oz));
            PlacementInfo to = new PlacementInfo(shifted(part[3], ox, oy, oz), TrackDirection.NONE,
                    yawOf(part[2][0] - part[3][0], part[2][2] - part[3][2], from.yaw),
                    shifted(part[2], ox, oy, oz));
            RailInfo subInfo = new RailInfo(info.settings, from, to, info.switchState, info.switchForced, info.tablePos);
            subs.add(new BuilderCubicCurve(subInfo, world, pos.add(ox, oy, oz)));
        }
        return List.copyOf(subs);
    }

    private static double[] controlPoint(PlacementInfo placement, double[] end, double reach) {
        if (placement.control != null) {
            return xyz(placement.control);
        }
        double[] step = heading(placement.yaw);
        return new double[] {end[0] + step[0] * reach, end[1], end[2] + step[1] * reach};
    }

    private static double measure(double[][] c) {
        double total = 0;
        double[] previous = point(c, 0);
        for (int i = 1; i <= LENGTH_SAMPLES; i++) {
            double[] next = point(c, (double) i / LENGTH_SAMPLES);
            total += Math.sqrt(square(next[0] - previous[0]) + square(next[1] - previous[1]) + square(next[2] - previous[2]));
            previous = next;
        }
        return total;
    }

    private static double[] point(double[][] c, double t) {
        double u = 1 - t;
        double a = u * u * u;
        double b = 3 * u * u * t;
        double d = 3 * u * t * t;
        double e = t * t * t;
        double[] p = new double[3];
        for (int k = 0; k < 3; k++) {
            p[k] = a * c[0][k] + b * c[1][k] + d * c[2][k] + e * c[3][k];
        }
        return p;
    }

    private static double[] derivative(double[][] c, double t) {
        double u = 1 - t;
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) {
            d[k] = 3 * u * u * (c[1][k] - c[0][k]) + 6 * u * t * (c[2][k] - c[1][k]) + 3 * t * t * (c[3][k] - c[2][k]);
        }
        return d;
    }

    /** The part of the curve between t0 and t1, as a curve of its own (de Casteljau). */
    private static double[][] segment(double[][] c, double t0, double t1) {
        double[][] head = split(c, t1)[0];
        return split(head, t1 == 0 ? 0 : t0 / t1)[1];
    }

    private static double[][][] split(double[][] c, double t) {
        double[] p01 = lerp(c[0], c[1], t);
        double[] p12 = lerp(c[1], c[2], t);
        double[] p23 = lerp(c[2], c[3], t);
        double[] p012 = lerp(p01, p12, t);
        double[] p123 = lerp(p12, p23, t);
        double[] mid = lerp(p012, p123, t);
        return new double[][][] {{c[0], p01, p012, mid}, {mid, p123, p23, c[3]}};
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** The compass yaw of a horizontal direction, or the fallback when it has no length. */
    private static float yawOf(double dx, double dz, float fallback) {
        if (dx * dx + dz * dz < 1e-12) return fallback;
        double yaw = Math.toDegrees(Math.atan2(dx, dz));
        return (float) (yaw < 0 ? yaw + 360 : yaw);
    }

    private static double[] xyz(Vec3d v) {
        return new double[] {v.x, v.y, v.z};
    }

    private static Vec3d shifted(double[] p, int ox, int oy, int oz) {
        return new Vec3d(p[0] - ox, p[1] - oy, p[2] - oz);
    }

    private static double square(double v) {
        return v * v;
    }
}
