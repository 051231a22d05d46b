// Stand-in for Create's CarriageBogey: a bogey of a carriage: its block type, its data and its two wheel
// points on the track. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public class CarriageBogey {
    public Carriage carriage;
    public final AbstractBogeyBlock<?> type;
    public final boolean upsideDown;
    public final CompoundTag bogeyData;
    /** The leading and trailing wheel points. */
    public final Couple<TravellingPoint> points;

    public CarriageBogey(AbstractBogeyBlock<?> type, boolean upsideDown, CompoundTag bogeyData,
                         TravellingPoint point, TravellingPoint point2) {
        this.type = type;
        this.upsideDown = upsideDown;
        this.bogeyData = bogeyData == null ? new CompoundTag() : bogeyData;
        this.points = Couple.create(point, point2);
    }

    public TravellingPoint leading() { return points.getFirst(); }

    /** The bogey as its carriage saves it: block type, data and both wheel points. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", BuiltInRegistries.BLOCK.getKey(type).toString());
        tag.putBoolean("UpsideDown", upsideDown);
        tag.put("Data", bogeyData.copy());
        tag.put("Leading", leading().write());
        tag.put("Trailing", trailing().write());
        return tag;
    }

    /** The bogey write saved, on the graph; null when its block is no bogey or a wheel point is off the graph. */
    @Nullable
    public static CarriageBogey read(CompoundTag tag, TrackGraph graph) {
        Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(tag.getString("Type")));
        TravellingPoint leading = TravellingPoint.read(tag.getCompound("Leading"), graph);
        TravellingPoint trailing = TravellingPoint.read(tag.getCompound("Trailing"), graph);
        if (!(block instanceof AbstractBogeyBlock<?> type) || leading == null || trailing == null) return null;
        return new CarriageBogey(type, tag.getBoolean("UpsideDown"), tag.getCompound("Data"), leading, trailing);
    }

    public TravellingPoint trailing() { return points.getSecond(); }

    /** The point between the wheels. */
    public Vec3 getAnchorPosition() {
        Vec3 a = leading().getPosition(carriage != null && carriage.train != null ? carriage.train.graph : null);
        Vec3 b = trailing().getPosition(carriage != null && carriage.train != null ? carriage.train.graph : null);
        return a.add(b).scale(0.5);
    }
}
