package com.prilevik.railwaysuntold.worldgen.train;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * Scans a train schematic's entity list for Create carriage contraption tags and reads
 * the geometry / ordering info templates need. Pure NBT + {@link Vec3} / axis math.
 */
final class CarriageEntityScanner {

    private CarriageEntityScanner() {}

    /** One carriage found in the schematic: its contraption tag (or {@code null} if absent)
     *  and its entity position. */
    record ScannedCarriage(@Nullable CompoundTag contraption, Vec3 pos) {
        /**
         * Same NORTH default as extractAssemblyDirection, so a carriage without a contraption
         * still sorts.
         */
        Direction assemblyDirection() {
            return contraption != null
                    ? CarriageEntityScanner.extractAssemblyDirection(contraption)
                    : Direction.NORTH;
        }
    }

    /**
     * Every Create {@code carriage_contraption} in the entity list, in entity-list order.
     * Missing data is tolerated: a carriage with no contraption tag is returned with a
     * {@code null} tag, and one with no position gets {@link Vec3#ZERO}.
     */
    static List<ScannedCarriage> scan(ListTag entities) {
        List<ScannedCarriage> result = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entityWrapper = entities.getCompound(i);
            CompoundTag nbt = entityWrapper.getCompound("nbt");
            // A missing "nbt" compound or id reads as empty and fails this match, so only carriage
            // contraptions are kept.
            if (!"create:carriage_contraption".equals(nbt.getString("id"))) continue;
            Vec3 pos = extractEntityPosition(entityWrapper);
            // Substituting ZERO keeps the carriage in the list, so the count still matches the
            // entity list.
            if (pos == null) pos = Vec3.ZERO;
            result.add(new ScannedCarriage(extractContraptionTag(nbt), pos));
        }
        return result;
    }

    /**
     * Sort the carriages along one axis: the first carriage's assembly-direction axis when
     * the carriages actually spread along it, else the axis they spread along most. The
     * SIGN always comes from the assembly direction's axis-direction.
     */
    static void sortNearestStationFirst(List<ScannedCarriage> carriages) {
        // Zero or one carriage needs no ordering.
        if (carriages.size() <= 1) return;

        // The first carriage's direction sets both the axis and the sign for the whole list.
        Direction sortDirection = carriages.get(0).assemblyDirection();
        Direction.Axis adAxis = sortDirection.getAxis();
        List<Vec3> positions = new ArrayList<>();
        for (ScannedCarriage c : carriages) positions.add(c.pos());

        final Direction.Axis sortAxis;
        double adSpread = CarriageGeometryCalculator.spreadOnAxis(positions, adAxis);
        // Carriages lying within half a block of each other along the assembly axis can't be
        // ordered by it, so the widest axis is used instead.
        if (adSpread > 0.5) {
            sortAxis = adAxis;
        } else {
            sortAxis = CarriageGeometryCalculator.findSpreadAxis(positions);
        }
        // A NORTH assembly direction (negative Z) gives sign -1, so carriages at Z 10 and 2 sort
        // as 10, then 2.
        final int sign = sortDirection.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;

        // List.sort is stable, so carriages with equal components keep their entity-list order.
        carriages.sort((a, b) -> Double.compare(
                CarriageGeometryCalculator.componentAlongAxis(a.pos(), sortAxis) * sign,
                CarriageGeometryCalculator.componentAlongAxis(b.pos(), sortAxis) * sign));
    }

    /** The {@code Contraption} sub-tag from a carriage entity nbt, or {@code null} when
     *  neither layout is present. */
    @Nullable
    static CompoundTag extractContraptionTag(CompoundTag entityNbt) {
        // Carriage contraption directly under the "Contraption" key
        if (entityNbt.contains("Contraption", Tag.TAG_COMPOUND)) {
            return entityNbt.getCompound("Contraption");
        }
        // Some Create entities may wrap it in "Data"
        if (entityNbt.contains("Data", Tag.TAG_COMPOUND)) {
            CompoundTag dataTag = entityNbt.getCompound("Data");
            if (dataTag.contains("Contraption", Tag.TAG_COMPOUND)) {
                return dataTag.getCompound("Contraption");
            }
        }
        return null;
    }

    /** The carriage assembly direction from a contraption tag, defaulting to NORTH. */
    static Direction extractAssemblyDirection(CompoundTag contraptionNbt) {
        if (contraptionNbt.contains("AssemblyDirection")) {
            try {
                // Upper-casing lets lower-case stored names like "north" match the enum. Unknown
                // names fall back to NORTH.
                return Direction.valueOf(contraptionNbt.getString("AssemblyDirection").toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return Direction.NORTH;
            }
        }
        return Direction.NORTH;
    }

    /** A carriage entity's world position from its wrapper nbt (double {@code pos} -> int
     *  {@code blockPos} -> int[] {@code blockPos}), or {@code null} when none is present. */
    @Nullable
    static Vec3 extractEntityPosition(CompoundTag entityWrapper) {
        if (entityWrapper.contains("pos", Tag.TAG_LIST)) {
            // A list of another element type reads as empty, so the size check skips it and the
            // next layout is tried.
            ListTag posTag = entityWrapper.getList("pos", Tag.TAG_DOUBLE);
            if (posTag.size() >= 3) {
                return new Vec3(posTag.getDouble(0), posTag.getDouble(1), posTag.getDouble(2));
            }
        }
        if (entityWrapper.contains("blockPos", Tag.TAG_LIST)) {
            ListTag blockPosTag = entityWrapper.getList("blockPos", Tag.TAG_INT);
            if (blockPosTag.size() >= 3) {
                return new Vec3(blockPosTag.getInt(0), blockPosTag.getInt(1), blockPosTag.getInt(2));
            }
        }
        // blockPos may be stored as an int list or an int array. The list form is tried first.
        if (entityWrapper.contains("blockPos", Tag.TAG_INT_ARRAY)) {
            int[] blockPos = entityWrapper.getIntArray("blockPos");
            if (blockPos.length >= 3) {
                return new Vec3(blockPos[0], blockPos[1], blockPos[2]);
            }
        }
        return null;
    }
}
