/*
 * Works out where nodes fall along a straight, axis-aligned run, given a 16-block native pitch,
 * and which indices of a run should become nodes.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create.util;

public final class StraightRunPitch {

    public static final int NATIVE_NODE_PITCH = 16;

    private static final double CENTRE_EPSILON = 1.0e-5;

    private StraightRunPitch() {}

    public static int edgeCoordinate(int startAxisCoord, int axisStep, int j) {
        // With a negative step, the +1 shifts from the block index to the block's far edge. For
        // example, start 10, step -1 and j = 2 give 10 - 2 + 1 = 9.
        return startAxisCoord + axisStep * j + (axisStep > 0 ? 0 : 1);
    }

    public static boolean isNativePitchCoordinate(int axisCoordinate) {
        // Java's % keeps the sign, so -32 % 16 is 0 and negative multiples still match, while -8 %
        // 16 is -8.
        return axisCoordinate % NATIVE_NODE_PITCH == 0;
    }

    /**
     * A coordinate off the integer grid is taken as a block centre. When only x is centred, z is
     * the coordinate tested; in every other case x is tested.
     */
    public static boolean isNativeNodePosition(double x, double z) {
        boolean centeredX = !approximatelyIntegral(x);
        boolean centeredZ = !approximatelyIntegral(z);
        if (centeredX && !centeredZ) {
            return isNativePitchCoordinate((int) Math.round(z));
        }
        return isNativePitchCoordinate((int) Math.round(x));
    }

    private static boolean approximatelyIntegral(double value) {
        return Math.abs(value - Math.round(value)) < CENTRE_EPSILON;
    }

    /**
     * Returns both ends plus every interior index whose edge coordinate lies on the pitch.
     * Example: start 0, step 1, distance 20 gives last = 21, and the coordinate equals j, so the
     * result is [0, 16, 21].
     */
    public static int[] nodeEdgeIndices(int startAxisCoord, int axisStep, int distance) {
        if (distance < 0) {
            throw new IllegalArgumentException("distance must be >= 0, was " + distance);
        }
        int last = distance + 1;
        int[] scratch = new int[last + 1];
        int count = 0;
        for (int j = 0; j <= last; j++) {
            if (j == 0 || j == last || isNativePitchCoordinate(edgeCoordinate(startAxisCoord, axisStep, j))) {
                scratch[count++] = j;
            }
        }
        int[] result = new int[count];
        System.arraycopy(scratch, 0, result, 0, count);
        return result;
    }
}
