// Stand-in for Create's CarriageBogey: a bogey of a carriage: its block type, its data and its two wheel
// points on the track. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import net.createmod.catnip.data.Couple;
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

    public TravellingPoint trailing() { return points.getSecond(); }

    /** The point between the wheels. */
    public Vec3 getAnchorPosition() {
        Vec3 a = leading().getPosition(carriage != null && carriage.train != null ? carriage.train.graph : null);
        Vec3 b = trailing().getPosition(carriage != null && carriage.train != null ? carriage.train.graph : null);
        return a.add(b).scale(0.5);
    }
}
