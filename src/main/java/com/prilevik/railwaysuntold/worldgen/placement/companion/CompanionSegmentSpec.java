/*
 * Describes companion work as one of three immutable records: straight, bezier or 45-degree
 * S-curve. Each record reports an axis-aligned bounding box, a log label and an NBT form. toNbt
 * writes a SpecType string through baseTag, and fromNbt switches on that string to rebuild the
 * matching record. It returns null when the type or any direction can't be read. Pending wraps a
 * spec with its head id and failure count and serialises the spec as a nested compound, so a queue
 * entry survives a save and reload.
 */
package com.prilevik.railwaysuntold.worldgen.placement.companion;

import com.prilevik.railwaysuntold.util.placement.SCurve45Geometry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

/**
 * One unit of companion-track work: the second track of a double-track line.
 * Specs are geometric and fully serializable, so they can be queued, persisted
 * in SavedData, and executed outside the primary track's placement.
 *
 * <p>Every spec carries its bounds so the area the companion occupies can be
 * determined before execution.
 */
public sealed interface CompanionSegmentSpec {

    /**
     * Each record computes its bounds as the per-axis minimum and maximum of its start and end
     * positions.
     */
    BlockPos boundsMin();

    BlockPos boundsMax();

    /** Short label for logs. */
    String label();

    CompoundTag toNbt();

    /**
     * A straight companion segment (straights and tunnels).
     */
    record Straight(BlockPos start, BlockPos end, Direction direction) implements CompanionSegmentSpec {

        @Override
        public BlockPos boundsMin() {
            // Example: start (10,64,-5) and end (2,70,3) give a minimum of (2,64,-5) and a maximum
            // of (10,70,3).
            return min(start, end);
        }

        @Override
        public BlockPos boundsMax() {
            return max(start, end);
        }

        @Override
        public String label() {
            return "straight";
        }

        @Override
        public CompoundTag toNbt() {
            CompoundTag tag = baseTag("straight", start, end);
            // The direction is stored by name and read back with Direction.byName. An unrecognised
            // name makes fromNbt return null.
            tag.putString("Dir", direction.getName());
            return tag;
        }
    }

    /**
     * A bezier companion between two endpoints with the given start and end
     * directions and elevation change. {@code withSupports} requests supports
     * along the placed arc.
     */
    record Bezier(BlockPos start, BlockPos end, Direction startDirection, Direction endDirection,
                  int elevationChange, boolean withSupports, String kind) implements CompanionSegmentSpec {

        @Override
        public BlockPos boundsMin() {
            return min(start, end);
        }

        @Override
        public BlockPos boundsMax() {
            return max(start, end);
        }

        @Override
        public String label() {
            // The label is the kind string set by the planner, such as "bridge" or
            // "bezier-diverge". It is persisted so it survives a reload.
            return kind;
        }

        @Override
        public CompoundTag toNbt() {
            CompoundTag tag = baseTag("bezier", start, end);
            tag.putString("StartDir", startDirection.getName());
            tag.putString("EndDir", endDirection.getName());
            tag.putInt("Elevation", elevationChange);
            tag.putBoolean("Supports", withSupports);
            tag.putString("Kind", kind);
            return tag;
        }
    }

    /**
     * A 45-degree S-curve companion; its endpoint is derived from the start and
     * curve parameters.
     */
    record SCurve(BlockPos start, Direction direction, int radius, int diagonalLength,
                  boolean shiftLeft, int elevationChange) implements CompanionSegmentSpec {

        @Override
        public BlockPos boundsMin() {
            // No end position is stored, so the endpoint is recomputed from the curve parameters
            // each time the bounds are asked for.
            return min(start, endpoint());
        }

        @Override
        public BlockPos boundsMax() {
            return max(start, endpoint());
        }

        private BlockPos endpoint() {
            return SCurve45Geometry.calculateEndpoint(start, direction, shiftLeft,
                    radius, diagonalLength, elevationChange);
        }

        @Override
        public String label() {
            return "scurve45";
        }

        @Override
        public CompoundTag toNbt() {
            // Start is written into the End slot because the endpoint is derived. fromNbt reads
            // End but never passes it to SCurve.
            CompoundTag tag = baseTag("scurve45", start, start);
            tag.putString("Dir", direction.getName());
            tag.putInt("Radius", radius);
            tag.putInt("DiagonalLength", diagonalLength);
            tag.putBoolean("ShiftLeft", shiftLeft);
            tag.putInt("Elevation", elevationChange);
            return tag;
        }
    }

    /**
     * Positions are packed with BlockPos.asLong, which fromNbt reverses with BlockPos.of.
     */
    static CompoundTag baseTag(String type, BlockPos start, BlockPos end) {
        CompoundTag tag = new CompoundTag();
        tag.putString("SpecType", type);
        tag.putLong("Start", start.asLong());
        tag.putLong("End", end.asLong());
        return tag;
    }

    /** Returns null on malformed NBT. */
    static CompanionSegmentSpec fromNbt(CompoundTag tag) {
        BlockPos start = BlockPos.of(tag.getLong("Start"));
        BlockPos end = BlockPos.of(tag.getLong("End"));
        // An unknown or missing type falls to the default branch and yields null.
        String type = tag.getString("SpecType");
        return switch (type) {
            case "straight" -> {
                Direction dir = Direction.byName(tag.getString("Dir"));
                yield dir == null ? null : new Straight(start, end, dir);
            }
            case "bezier" -> {
                Direction startDir = Direction.byName(tag.getString("StartDir"));
                Direction endDir = Direction.byName(tag.getString("EndDir"));
                // Either unreadable direction discards the whole bezier.
                yield startDir == null || endDir == null ? null
                        : new Bezier(start, end, startDir, endDir, tag.getInt("Elevation"),
                        tag.getBoolean("Supports"), tag.getString("Kind"));
            }
            case "scurve45" -> {
                Direction dir = Direction.byName(tag.getString("Dir"));
                yield dir == null ? null : new SCurve(start, dir, tag.getInt("Radius"),
                        tag.getInt("DiagonalLength"), tag.getBoolean("ShiftLeft"),
                        tag.getInt("Elevation"));
            }
            default -> null;
        };
    }

    private static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()));
    }

    private static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                Math.max(a.getZ(), b.getZ()));
    }

    /**
     * A queued companion segment tied to its head. {@code failures} counts
     * executor failures.
     */
    record Pending(CompanionSegmentSpec spec, UUID headId, int failures) {
        /**
         * A newly queued segment starts with zero failures.
         */
        public Pending(CompanionSegmentSpec spec, UUID headId) {
            this(spec, headId, 0);
        }

        /**
         * Records are immutable, so each failure produces a new Pending with the count raised by
         * one. For example, 2 becomes 3.
         */
        public Pending withIncrementedFailures() {
            return new Pending(spec, headId, failures + 1);
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.put("Spec", spec.toNbt());
            // The head id is optional. When absent, fromNbt restores it as null.
            if (headId != null) {
                tag.putUUID("HeadId", headId);
            }
            tag.putInt("Failures", failures);
            return tag;
        }

        public static Pending fromNbt(CompoundTag tag) {
            // A spec that can't be rebuilt drops the whole entry. CompanionQueueSavedData.load
            // then skips the null.
            CompanionSegmentSpec spec = CompanionSegmentSpec.fromNbt(tag.getCompound("Spec"));
            if (spec == null) {
                return null;
            }
            UUID headId = tag.hasUUID("HeadId") ? tag.getUUID("HeadId") : null;
            return new Pending(spec, headId, tag.getInt("Failures"));
        }
    }
}
