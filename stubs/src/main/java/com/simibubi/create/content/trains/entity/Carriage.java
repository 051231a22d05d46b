// Stand-in for Create's Carriage: one car of a train: one or two bogeys, its contraption and the entity that
// carries it in the world. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Carriage {
    public Train train;
    public int id;
    /** Distance between the two bogeys' anchors. */
    public int bogeySpacing;
    /** Leading bogey and (null for a single-bogey carriage) trailing bogey. */
    public Couple<CarriageBogey> bogeys;
    private CarriageContraption contraption;
    private final Map<ResourceKey<Level>, CarriageContraptionEntity> entities = new LinkedHashMap<>();

    public Carriage(CarriageBogey bogey1, @Nullable CarriageBogey bogey2, int bogeySpacing) {
        this.bogeys = Couple.create(bogey1, bogey2);
        this.bogeySpacing = bogeySpacing;
        bogey1.carriage = this;
        if (bogey2 != null) bogey2.carriage = this;
    }

    public CarriageBogey leadingBogey() { return bogeys.getFirst(); }

    public CarriageBogey trailingBogey() { return isOnTwoBogeys() ? bogeys.getSecond() : leadingBogey(); }

    public boolean isOnTwoBogeys() { return bogeys.getSecond() != null; }

    public TravellingPoint getLeadingPoint() { return leadingBogey().leading(); }

    public TravellingPoint getTrailingPoint() { return trailingBogey().trailing(); }

    @Nullable
    public CarriageContraption getContraption() { return contraption; }

    /** Gives the carriage its contraption and puts an entity carrying it into the level, on the bogeys. */
    public CarriageContraptionEntity setContraption(Level level, CarriageContraption contraption) {
        this.contraption = contraption;
        CarriageContraptionEntity entity = CarriageContraptionEntity.create(level, contraption);
        entity.setCarriage(this);
        entities.put(level.dimension(), entity);
        updateEntityPosition(entity);
        level.addFreshEntity(entity);
        return entity;
    }

    /** The carriage as its train saves it: spacing, bogeys, the contraption it carries and the dimension of its entity. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Spacing", bogeySpacing);
        tag.put("FirstBogey", leadingBogey().write());
        if (isOnTwoBogeys()) tag.put("SecondBogey", bogeys.getSecond().write());
        if (contraption != null) tag.put("Contraption", contraption.writeNBT(false));
        if (!entities.isEmpty()) tag.putString("Dimension", entities.keySet().iterator().next().location().toString());
        return tag;
    }

    /** The carriage write saved, on the graph (its contraption goes back on with setContraption); null when a bogey is off it. */
    @Nullable
    public static Carriage read(CompoundTag tag, TrackGraph graph) {
        CarriageBogey first = CarriageBogey.read(tag.getCompound("FirstBogey"), graph);
        CarriageBogey second = tag.contains("SecondBogey") ? CarriageBogey.read(tag.getCompound("SecondBogey"), graph) : null;
        if (first == null || (tag.contains("SecondBogey") && second == null)) return null;
        return new Carriage(first, second, tag.getInt("Spacing"));
    }

    /** The carriage's entity in any dimension, or null when none is loaded. */
    @Nullable
    public CarriageContraptionEntity anyAvailableEntity() {
        for (CarriageContraptionEntity entity : entities.values()) {
            if (entity != null && entity.isAlive()) return entity;
        }
        return null;
    }

    /** Moves the entities to where the bogeys now are. */
    void updateEntities() {
        entities.values().forEach(this::updateEntityPosition);
    }

    private void updateEntityPosition(CarriageContraptionEntity entity) {
        if (train == null) return;
        Vec3 front = leadingBogey().getAnchorPosition();
        Vec3 back = isOnTwoBogeys() ? trailingBogey().getAnchorPosition()
            : getTrailingPoint().getPosition(train.graph);
        Vec3 heading = front.subtract(back);
        if (heading.lengthSqr() < 1e-9) heading = getLeadingPoint().edge.getDirection(true);
        entity.placeOnTrack(front, heading);
    }
}
