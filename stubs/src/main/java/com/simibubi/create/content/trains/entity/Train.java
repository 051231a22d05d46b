// Stand-in for Create's Train: carriages riding a graph, with speed, target speed, throttle and the station it
// stands at. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class Train {
    /** Top speed, 28 blocks a second, in blocks per tick. */
    public static final float TOP_SPEED = 28f / 20f;
    /** Acceleration, 3 blocks a second per second, in blocks per tick per tick. */
    public static final float ACCELERATION = 3f / 400f;

    public UUID id;
    @Nullable
    public UUID owner;
    @Nullable
    public TrackGraph graph;
    public Navigation navigation;
    public List<Carriage> carriages;
    public List<Integer> carriageSpacing;
    public boolean doubleEnded;
    public Component name;

    public double speed;
    public double targetSpeed;
    /** Fraction of the top speed the driver allows. */
    public double throttle = 1;
    /** Set while a player drives: the train then speeds up toward targetSpeed instead of navigating. */
    public boolean manualTick;
    /** The station the train stands at, or null. */
    @Nullable
    public UUID currentStation;
    public boolean invalid;

    public Train(UUID id, @Nullable UUID owner, @Nullable TrackGraph graph, List<Carriage> carriages,
                 List<Integer> carriageSpacing, boolean doubleEnded) {
        this.id = id;
        this.owner = owner;
        this.graph = graph;
        this.carriages = new ArrayList<>(carriages);
        this.carriageSpacing = new ArrayList<>(carriageSpacing);
        this.doubleEnded = doubleEnded;
        this.navigation = new Navigation(this);
        this.name = Component.literal("Train");
        for (int i = 0; i < this.carriages.size(); i++) {
            Carriage carriage = this.carriages.get(i);
            carriage.train = this;
            carriage.id = i;
        }
    }

    public float maxSpeed() { return TOP_SPEED; }

    public float acceleration() { return ACCELERATION; }

    /** Changes speed toward targetSpeed by at most one tick's acceleration (scaled by accelerationMod). */
    public void approachTargetSpeed(float accelerationMod) {
        double difference = targetSpeed - speed;
        double step = acceleration() * accelerationMod;
        if (Math.abs(difference) <= step) speed = targetSpeed;
        else speed += Math.signum(difference) * step;
    }

    /** The train leaves the station it stands at. */
    public void leaveStation() {
        GlobalStation station = getCurrentStation();
        if (station != null) station.trainDeparted(this);
        currentStation = null;
    }

    @Nullable
    public GlobalStation getCurrentStation() {
        if (currentStation == null) return null;
        return graph != null && graph.getPoint(currentStation) instanceof GlobalStation station ? station
            : Create.RAILWAYS.getStation(currentStation);
    }

    /** The train as Create's railway save holds it: its graph, carriages, speeds, name and the station it stands at. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        if (owner != null) tag.putUUID("Owner", owner);
        if (graph != null) tag.putUUID("Graph", graph.id);
        ListTag carriagesTag = new ListTag();
        carriages.forEach(carriage -> carriagesTag.add(carriage.write()));
        tag.put("Carriages", carriagesTag);
        tag.putIntArray("CarriageSpacing", carriageSpacing.stream().mapToInt(Integer::intValue).toArray());
        tag.putBoolean("DoubleEnded", doubleEnded);
        tag.putString("Name", name.getString());
        tag.putDouble("Speed", speed);
        tag.putDouble("TargetSpeed", targetSpeed);
        tag.putDouble("Throttle", throttle);
        if (currentStation != null) tag.putUUID("CurrentStation", currentStation);
        return tag;
    }

    /**
     * The train write saved, back on its graph, each carriage's contraption entity put into its dimension (or the
     * level given); null when its graph is gone or a carriage is off it.
     */
    @Nullable
    public static Train read(CompoundTag tag, Map<UUID, TrackGraph> graphs, ServerLevel level) {
        TrackGraph graph = tag.hasUUID("Graph") ? graphs.get(tag.getUUID("Graph")) : null;
        if (graph == null) return null;
        ListTag carriagesTag = tag.getList("Carriages", Tag.TAG_COMPOUND);
        List<Carriage> carriages = new ArrayList<>();
        for (int i = 0; i < carriagesTag.size(); i++) {
            Carriage carriage = Carriage.read(carriagesTag.getCompound(i), graph);
            if (carriage == null) return null;
            carriages.add(carriage);
        }
        List<Integer> spacing = new ArrayList<>();
        for (int s : tag.getIntArray("CarriageSpacing")) spacing.add(s);
        Train train = new Train(tag.getUUID("Id"), tag.hasUUID("Owner") ? tag.getUUID("Owner") : null, graph, carriages,
            spacing, tag.getBoolean("DoubleEnded"));
        train.name = Component.literal(tag.getString("Name"));
        train.speed = tag.getDouble("Speed");
        train.targetSpeed = tag.getDouble("TargetSpeed");
        train.throttle = tag.getDouble("Throttle");
        if (tag.hasUUID("CurrentStation")) train.currentStation = tag.getUUID("CurrentStation");
        for (int i = 0; i < carriages.size(); i++) {
            CompoundTag carriageTag = carriagesTag.getCompound(i);
            if (!carriageTag.contains("Contraption")) continue;
            ServerLevel carriageLevel = level;
            if (carriageTag.contains("Dimension") && level.getServer() != null) {
                ServerLevel other = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    new ResourceLocation(carriageTag.getString("Dimension"))));
                if (other != null) carriageLevel = other;
            }
            CarriageContraption contraption = new CarriageContraption();
            contraption.readNBT(carriageLevel, carriageTag.getCompound("Contraption"), false);
            carriages.get(i).setContraption(carriageLevel, contraption);
        }
        return train;
    }

    /** Whether a wheel of the train is on an edge at the node. */
    public boolean isTravellingOn(TrackNode node) {
        for (Carriage carriage : carriages) {
            for (CarriageBogey bogey : carriage.bogeys) {
                if (bogey == null) continue;
                for (TravellingPoint point : bogey.points) {
                    if (point.node1 == node || point.node2 == node) return true;
                }
            }
        }
        return false;
    }

    /**
     * One tick. A train neither driven this tick (manualTick) nor navigating brakes toward a stop; then every
     * wheel moves by the speed, and a wheel at the end of the track stops the train.
     */
    public void tick() {
        if (!manualTick && !navigation.isActive()) {
            targetSpeed = 0;
            approachTargetSpeed(1);
        }
        manualTick = false;
        if (graph == null || Math.abs(speed) < 1e-6) return;
        boolean blocked = false;
        for (Carriage carriage : carriages) {
            for (CarriageBogey bogey : carriage.bogeys) {
                if (bogey == null) continue;
                for (TravellingPoint point : bogey.points) {
                    point.travel(graph, speed);
                    blocked |= point.blocked;
                }
            }
            carriage.updateEntities();
        }
        if (blocked) {
            speed = 0;
            targetSpeed = 0;
        }
    }
}
