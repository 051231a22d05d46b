// Stand-in for Minecraft's Direction (with Axis and AxisDirection). Holds only what Railways Untold calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

import javax.annotation.Nullable;

public enum Direction implements StringRepresentable {
    DOWN("down", 0, -1, 0), UP("up", 0, 1, 0),
    NORTH("north", 0, 0, -1), SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0), EAST("east", 1, 0, 0);

    private final String name;
    private final Vec3i normal;

    Direction(String name, int x, int y, int z) {
        this.name = name;
        this.normal = new Vec3i(x, y, z);
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getNormal() { return normal; }
    public String getName() { return name; }

    @Override
    public String getSerializedName() { return name; }

    public Axis getAxis() {
        return normal.getX() != 0 ? Axis.X : normal.getY() != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return getStepX() + getStepY() + getStepZ() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    public int get2DDataValue() {
        return switch (this) {
            case SOUTH -> 0; case WEST -> 1; case NORTH -> 2; case EAST -> 3; default -> -1;
        };
    }

    public float toYRot() {
        return (get2DDataValue() & 3) * 90;
    }

    /** Index in down, up, north, south, west, east order (the declaration order). */
    public int get3DDataValue() { return ordinal(); }

    /**
     * A negative value wraps here, so -1 gives EAST; Minecraft takes the absolute remainder,
     * giving UP.
     */
    public static Direction from3DDataValue(int v) { return values()[Math.floorMod(v, 6)]; }

    /**
     * Likewise -1 gives EAST here but WEST in Minecraft.
     */
    public static Direction from2DDataValue(int v) {
        return switch (Math.floorMod(v, 4)) {
            case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST;
        };
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5));
    }

    @Nullable
    public static Direction byName(@Nullable String name) {
        for (Direction d : values()) {
            if (d.name.equals(name)) return d;
        }
        return null;
    }

    /**
     * The best dot product starts at negative infinity, so a zero vector gives DOWN; Minecraft
     * starts at Float.MIN_VALUE and returns NORTH when no dot product is positive.
     */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public String getName() { return name().toLowerCase(); }

        @Override
        public String getSerializedName() { return getName(); }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        public java.util.stream.Stream<Direction> stream() {
            return java.util.stream.Stream.of(NORTH, EAST, SOUTH, WEST);
        }

        @Override
        public java.util.Iterator<Direction> iterator() {
            return stream().iterator();
        }
    }
}
