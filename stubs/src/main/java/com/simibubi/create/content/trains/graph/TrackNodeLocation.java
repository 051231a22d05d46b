// Stand-in for Create's TrackNodeLocation: where a graph node may sit, stored at half-block precision (every
// coordinate doubled) with the dimension and a vertical offset in pixels. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.simibubi.create.content.trains.track.TrackMaterial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackNodeLocation extends Vec3i {
    public ResourceKey<Level> dimension;
    /** Height above the half-block grid, in 1/16 block. */
    public int yOffsetPixels;

    public TrackNodeLocation(Vec3 location) {
        this(location.x, location.y, location.z);
    }

    public TrackNodeLocation(double x, double y, double z) {
        super((int) Math.round(x * 2), (int) Math.floor(y * 2), (int) Math.round(z * 2));
        this.yOffsetPixels = (int) Math.round((y * 2 - Math.floor(y * 2)) * 8);
        if (yOffsetPixels >= 8) {
            this.y++;
            this.yOffsetPixels = 0;
        }
    }

    public TrackNodeLocation in(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public TrackNodeLocation in(Level level) {
        return in(level.dimension());
    }

    /** A plain copy (no discovery data), used as the graph's key. */
    public TrackNodeLocation copy() {
        TrackNodeLocation copy = new TrackNodeLocation(0, 0, 0);
        copy.x = x;
        copy.y = y;
        copy.z = z;
        copy.yOffsetPixels = yOffsetPixels;
        copy.dimension = dimension;
        return copy;
    }

    public Vec3 getLocation() {
        return new Vec3(x / 2.0, y / 2.0 + yOffsetPixels / 16.0, z / 2.0);
    }

    public ResourceKey<Level> getDimension() { return dimension; }

    /** The blocks whose track may end at this location: the cells around it, on its layer and the one below. */
    public Set<BlockPos> allAdjacent() {
        Vec3 v = getLocation();
        Set<BlockPos> adjacent = new LinkedHashSet<>();
        double[] offsets = {-0.5, 0.5};
        for (double dy : new double[] {-1, 0}) {
            for (double dx : offsets) {
                for (double dz : offsets) {
                    adjacent.add(BlockPos.containing(v.x + dx, v.y + dy + 0.01, v.z + dz));
                }
            }
        }
        return adjacent;
    }

    /** The location as Create's railway save holds it: the doubled coordinates, the offset and the dimension. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("Pos", new int[] {x, y, z});
        tag.putInt("YOffsetPixels", yOffsetPixels);
        if (dimension != null) tag.putString("Dimension", dimension.location().toString());
        return tag;
    }

    public static TrackNodeLocation read(CompoundTag tag) {
        TrackNodeLocation location = new TrackNodeLocation(0, 0, 0);
        int[] pos = tag.getIntArray("Pos");
        location.x = pos[0];
        location.y = pos[1];
        location.z = pos[2];
        location.yOffsetPixels = tag.getInt("YOffsetPixels");
        if (tag.contains("Dimension")) {
            location.dimension = ResourceKey.create(Registries.DIMENSION, new ResourceLocation(tag.getString("Dimension")));
        }
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation other && other.x == x && other.y == y && other.z == z
            && other.yOffsetPixels == yOffsetPixels && Objects.equals(other.dimension, dimension);
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + yOffsetPixels) * 31 + Objects.hashCode(dimension);
    }

    @Override
    public String toString() {
        return "TrackNodeLocation" + getLocation() + (dimension == null ? "" : " in " + dimension.location());
    }

    /**
     * A location found while walking the track, with what the walk learnt there: the direction the track
     * runs, its normal and the materials on either side.
     */
    public static class DiscoveredLocation extends TrackNodeLocation {
        Vec3 direction;
        Vec3 normal = new Vec3(0, 1, 0);
        TrackMaterial materialA;
        TrackMaterial materialB;

        public DiscoveredLocation(Level level, double x, double y, double z) {
            super(x, y, z);
            in(level);
        }

        public DiscoveredLocation(Level level, Vec3 vec) {
            this(level, vec.x, vec.y, vec.z);
        }

        public DiscoveredLocation withYOffset(int yOffsetPixels) {
            this.yOffsetPixels = yOffsetPixels;
            return this;
        }

        public DiscoveredLocation withDirection(Vec3 direction) {
            this.direction = direction == null ? null : direction.normalize();
            return this;
        }

        public DiscoveredLocation withNormal(Vec3 normal) {
            this.normal = normal;
            return this;
        }

        public DiscoveredLocation materialA(TrackMaterial material) {
            this.materialA = material;
            return this;
        }

        public DiscoveredLocation materialB(TrackMaterial material) {
            this.materialB = material;
            return this;
        }

        public Vec3 getNormal() { return normal; }

    }
}
