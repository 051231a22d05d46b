// Stand-in for Create's BezierConnection: a curved track between two track block entities, a cubic curve
// from one start to the other. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * {@code bePositions}: the two track blocks holding the curve (first = the one this copy belongs to).
 * {@code starts}: where the curve leaves each block, at rail height: the block's end on the side facing the curve.
 * {@code axes}: the track direction at each start, pointing from the start into the curve.
 * {@code normals}: the up direction at each start.
 */
public class BezierConnection {
    private static final int LENGTH_STEPS = 64;

    public final Couple<BlockPos> bePositions;
    public final Couple<Vec3> starts;
    public final Couple<Vec3> axes;
    public final Couple<Vec3> normals;
    public final boolean primary;
    public boolean hasGirder;
    private final TrackMaterial material;
    private double length = -1;

    public BezierConnection(Couple<BlockPos> positions, Couple<Vec3> starts, Couple<Vec3> axes,
                            Couple<Vec3> normals, boolean primary, boolean girder, TrackMaterial material) {
        this.bePositions = positions;
        this.starts = starts;
        this.axes = axes;
        this.normals = normals;
        this.primary = primary;
        this.hasGirder = girder;
        this.material = material;
    }

    /** The same curve as seen from the other block. */
    public BezierConnection secondary() {
        return new BezierConnection(bePositions.swap(), starts.swap(), axes.swap(), normals.swap(), !primary,
            hasGirder, material);
    }

    /** The other block's position: the key this curve is stored under in its block entity. */
    public BlockPos getKey() { return bePositions.getSecond(); }

    public boolean isPrimary() { return primary; }

    public TrackMaterial getMaterial() { return material; }

    /**
     * How far the control points lie from the starts: for a turn by angle a over chord c, the handle of the
     * circular arc, 4/3 tan(a/4) r with r = c / (2 sin(a/2)); a third of the chord when the ends are parallel.
     */
    public double getHandleLength() {
        Vec3 from = starts.getFirst(), to = starts.getSecond();
        double chord = from.distanceTo(to);
        Vec3 leave = flat(axes.getFirst());
        Vec3 arrive = flat(axes.getSecond()).scale(-1);
        double angle = Math.acos(Mth.clamp(leave.dot(arrive), -1, 1));
        if (angle < 1e-3 || Math.abs(Math.PI - angle) < 1e-3) return chord / 3;
        double radius = chord / (2 * Math.sin(angle / 2));
        return 4.0 / 3.0 * Math.tan(angle / 4) * radius;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 flat = new Vec3(v.x, 0, v.z);
        return flat.lengthSqr() < 1e-9 ? v.normalize() : flat.normalize();
    }

    /** The point a fraction t (0 at the first start, 1 at the second) along the curve. */
    public Vec3 getPosition(double t) {
        double handle = getHandleLength();
        Vec3 p0 = starts.getFirst();
        Vec3 p3 = starts.getSecond();
        Vec3 p1 = p0.add(flat(axes.getFirst()).scale(handle));
        Vec3 p2 = p3.add(flat(axes.getSecond()).scale(handle));
        double u = 1 - t;
        return p0.scale(u * u * u).add(p1.scale(3 * u * u * t)).add(p2.scale(3 * u * t * t)).add(p3.scale(t * t * t));
    }

    /** Length along the curve, in blocks. */
    public double getLength() {
        if (length < 0) {
            double sum = 0;
            Vec3 previous = getPosition(0);
            for (int i = 1; i <= LENGTH_STEPS; i++) {
                Vec3 next = getPosition(i / (double) LENGTH_STEPS);
                sum += next.distanceTo(previous);
                previous = next;
            }
            length = sum;
        }
        return length;
    }

    /** The number of one-block-long segments the curve is drawn (and girdered) in. */
    public int getSegmentCount() {
        return Math.max(1, (int) Math.ceil(getLength()));
    }

    /**
     * The columns the curve passes over, between its two blocks: (x, z) relative to the first block, mapped to
     * the rail height there relative to that block.
     */
    public Map<Pair<Integer, Integer>, Double> rasterise() {
        BlockPos origin = bePositions.getFirst();
        BlockPos end = bePositions.getSecond();
        Map<Pair<Integer, Integer>, Double> heights = new HashMap<>();
        Map<Pair<Integer, Integer>, Double> bestDistance = new HashMap<>();
        int steps = Math.max(8, (int) Math.ceil(getLength() * 8));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = getPosition(i / (double) steps);
            int x = Mth.floor(point.x), z = Mth.floor(point.z);
            if ((x == origin.getX() && z == origin.getZ()) || (x == end.getX() && z == end.getZ())) continue;
            Pair<Integer, Integer> key = Pair.of(x - origin.getX(), z - origin.getZ());
            double off = Math.pow(point.x - (x + 0.5), 2) + Math.pow(point.z - (z + 0.5), 2);
            Double best = bestDistance.get(key);
            if (best == null || off < best) {
                bestDistance.put(key, off);
                double height = point.y - origin.getY();
                heights.put(key, Math.abs(height - Math.rint(height)) < 1e-6 ? Math.rint(height) : height);
            }
        }
        return heights;
    }

    // NBT, positions relative to the holding block

    public CompoundTag write(BlockPos localTo) {
        CompoundTag tag = new CompoundTag();
        tag.put("Positions", pair(NbtUtils.writeBlockPos(bePositions.getFirst().subtract(localTo)),
            NbtUtils.writeBlockPos(bePositions.getSecond().subtract(localTo))));
        Vec3 local = Vec3.atLowerCornerOf(localTo);
        tag.put("Starts", pair(vec(starts.getFirst().subtract(local)), vec(starts.getSecond().subtract(local))));
        tag.put("Axes", pair(vec(axes.getFirst()), vec(axes.getSecond())));
        tag.put("Normals", pair(vec(normals.getFirst()), vec(normals.getSecond())));
        tag.putBoolean("Primary", primary);
        tag.putBoolean("Girder", hasGirder);
        tag.putString("Material", material.id.toString());
        return tag;
    }

    public BezierConnection(CompoundTag tag, BlockPos localTo) {
        this(Couple.create(NbtUtils.readBlockPos(tag.getCompound("Positions").getCompound("First")).offset(localTo),
                NbtUtils.readBlockPos(tag.getCompound("Positions").getCompound("Second")).offset(localTo)),
            Couple.create(readVec(tag.getCompound("Starts").getCompound("First")).add(Vec3.atLowerCornerOf(localTo)),
                readVec(tag.getCompound("Starts").getCompound("Second")).add(Vec3.atLowerCornerOf(localTo))),
            Couple.create(readVec(tag.getCompound("Axes").getCompound("First")),
                readVec(tag.getCompound("Axes").getCompound("Second"))),
            Couple.create(readVec(tag.getCompound("Normals").getCompound("First")),
                readVec(tag.getCompound("Normals").getCompound("Second"))),
            tag.getBoolean("Primary"), tag.getBoolean("Girder"),
            TrackMaterial.fromId(new ResourceLocation(tag.contains("Material") ? tag.getString("Material") : "create:andesite")));
    }

    private static CompoundTag pair(CompoundTag first, CompoundTag second) {
        CompoundTag tag = new CompoundTag();
        tag.put("First", first);
        tag.put("Second", second);
        return tag;
    }

    private static CompoundTag vec(Vec3 v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", v.x);
        tag.putDouble("Y", v.y);
        tag.putDouble("Z", v.z);
        return tag;
    }

    private static Vec3 readVec(CompoundTag tag) {
        return new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }

    @Override
    public String toString() {
        return "BezierConnection[" + bePositions.getFirst() + " -> " + bePositions.getSecond() + "]";
    }
}
