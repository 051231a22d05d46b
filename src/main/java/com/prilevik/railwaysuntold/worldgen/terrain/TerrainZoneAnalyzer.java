package com.prilevik.railwaysuntold.worldgen.terrain;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the height profile ahead of a head into consecutive typed zones, relative to the
 * track height: level ground (OPEN), ground rising and staying up (CLIFF_UP), a rise that
 * comes back down (MOUNTAIN), ground falling and staying down (CLIFF_DOWN) and a drop that
 * comes back up (RAVINE). A zone that ends where the ground returns includes that first
 * sample, so a bridge across a ravine can land inside the ravine's zone.
 */
public final class TerrainZoneAnalyzer {

    /** Ground this much above the track counts as higher terrain. */
    public static final int RISE_THRESHOLD = 5;
    /** Ground this much below the track counts as a drop. */
    public static final int DROP_THRESHOLD = 5;
    /** Runs shorter than this are noise and join their neighbour. */
    private static final int MIN_RUN_LENGTH = 3;
    /** Profiles shorter than this cannot be analysed. */
    private static final int MIN_PROFILE_LENGTH = 16;
    /** Ground at least this far above the track counts as rock a tunnel would cut through. */
    private static final int SOLID_COVER = 2;

    private TerrainZoneAnalyzer() {}

    public enum TerrainType {
        OPEN,
        MOUNTAIN,
        RAVINE,
        CLIFF_UP,
        CLIFF_DOWN
    }

    /** One zone: profile offsets [startOffset, endOffset] (0 = one block ahead). */
    public static final class TerrainZone {
        private final int startOffset;
        private final int endOffset;
        private final TerrainType type;
        private final int avgHeight;
        private final double solidPercentage;

        TerrainZone(int startOffset, int endOffset, TerrainType type, int avgHeight, double solidPercentage) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.type = type;
            this.avgHeight = avgHeight;
            this.solidPercentage = solidPercentage;
        }

        public int getStartOffset() { return startOffset; }
        public int getEndOffset() { return endOffset; }
        public int getLength() { return endOffset - startOffset + 1; }
        public TerrainType getType() { return type; }
        public int getAvgHeight() { return avgHeight; }
        /** Share of the zone's samples whose ground covers the track by at least two blocks. */
        public double getSolidPercentage() { return solidPercentage; }

        @Override
        public String toString() {
            return String.format("%s[%d..%d, avgY=%d, solid=%.2f]", type, startOffset, endOffset, avgHeight, solidPercentage);
        }
    }

    /** The zones of one profile; invalid when the profile is too short or has no known heights. */
    public static final class TerrainProfile {
        private final List<TerrainZone> zones;
        private final int endHeight;
        private final boolean valid;

        TerrainProfile(List<TerrainZone> zones, int endHeight, boolean valid) {
            this.zones = List.copyOf(zones);
            this.endHeight = endHeight;
            this.valid = valid;
        }

        public boolean isValid() { return valid; }
        public List<TerrainZone> getZones() { return zones; }
        /** Ground height at the end of the analysed range. */
        public int getEndHeight() { return endHeight; }
    }

    public static TerrainProfile analyze(TerrainScanner.TerrainScan scan, int trackY, int maxDistance) {
        int[] raw = scan.getHeightProfile();
        int n = raw == null ? 0 : Math.min(raw.length, maxDistance);
        if (n < MIN_PROFILE_LENGTH) {
            return new TerrainProfile(List.of(), trackY, false);
        }
        // Unknown samples (<= 0) take the last known height.
        int[] h = new int[n];
        int last = trackY;
        int known = 0;
        for (int i = 0; i < n; i++) {
            if (raw[i] > 0) {
                last = raw[i];
                known++;
            }
            h[i] = last;
        }
        if (known == 0) {
            return new TerrainProfile(List.of(), trackY, false);
        }

        // Classify samples: +1 above, -1 below, 0 level.
        int[] cls = new int[n];
        for (int i = 0; i < n; i++) {
            int rel = h[i] - trackY;
            cls[i] = rel >= RISE_THRESHOLD ? 1 : rel <= -DROP_THRESHOLD ? -1 : 0;
        }
        List<int[]> runs = mergeShortRuns(toRuns(cls));

        List<TerrainZone> zones = new ArrayList<>();
        for (int r = 0; r < runs.size(); r++) {
            int[] run = runs.get(r);
            int start = run[0];
            int end = run[1];
            int c = run[2];
            boolean recovers = r + 1 < runs.size();
            TerrainType type;
            if (c == 0) {
                type = TerrainType.OPEN;
            } else if (c > 0) {
                type = recovers ? TerrainType.MOUNTAIN : TerrainType.CLIFF_UP;
            } else {
                type = recovers ? TerrainType.RAVINE : TerrainType.CLIFF_DOWN;
            }
            // Hills and drops that recover take in the first sample of the ground beyond.
            if (c != 0 && recovers) {
                end++;
                runs.get(r + 1)[0]++;
                if (runs.get(r + 1)[0] > runs.get(r + 1)[1]) {
                    runs.remove(r + 1);
                }
            }
            zones.add(zone(h, start, end, type, trackY));
        }
        return new TerrainProfile(zones, h[n - 1], true);
    }

    /** Terrain beside the start (left or right) rises above the track: turning there means tunnelling. */
    public static boolean isPerpendicularSolid(TerrainScanner.TerrainScan scan, int height, boolean left) {
        int[] side = scan == null ? null : scan.getSideHeights(left);
        if (side == null) return false;
        int known = 0;
        int solid = 0;
        for (int h : side) {
            if (h <= 0) continue;
            known++;
            if (h >= height + SOLID_COVER) solid++;
        }
        return known > 0 && solid * 2 >= known;
    }

    /** Terrain beside the start (left or right) is at or below the track: a curve can go there. */
    public static boolean isPerpendicularOpen(TerrainScanner.TerrainScan scan, int height, boolean left) {
        int[] side = scan == null ? null : scan.getSideHeights(left);
        if (side == null) return false;
        int known = 0;
        int open = 0;
        for (int h : side) {
            if (h <= 0) continue;
            known++;
            if (h <= height + 1) open++;
        }
        return known > 0 && open * 2 >= known && open > 0;
    }

    private static TerrainZone zone(int[] h, int start, int end, TerrainType type, int trackY) {
        long sum = 0;
        int solid = 0;
        for (int i = start; i <= end; i++) {
            sum += h[i];
            if (h[i] >= trackY + SOLID_COVER) solid++;
        }
        int len = end - start + 1;
        return new TerrainZone(start, end, type, (int) Math.round((double) sum / len), (double) solid / len);
    }

    /** Consecutive equal classes as {start, end, class}. */
    private static List<int[]> toRuns(int[] cls) {
        List<int[]> runs = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= cls.length; i++) {
            if (i == cls.length || cls[i] != cls[start]) {
                runs.add(new int[]{start, i - 1, cls[start]});
                start = i;
            }
        }
        return runs;
    }

    /** Folds runs shorter than MIN_RUN_LENGTH into the previous run (or the next for the first). */
    private static List<int[]> mergeShortRuns(List<int[]> runs) {
        List<int[]> out = new ArrayList<>();
        for (int[] run : runs) {
            int len = run[1] - run[0] + 1;
            if (len < MIN_RUN_LENGTH && !out.isEmpty()) {
                out.get(out.size() - 1)[1] = run[1];
            } else if (!out.isEmpty() && out.get(out.size() - 1)[2] == run[2]) {
                out.get(out.size() - 1)[1] = run[1];
            } else {
                out.add(run.clone());
            }
        }
        if (out.size() > 1 && out.get(0)[1] - out.get(0)[0] + 1 < MIN_RUN_LENGTH) {
            int[] first = out.remove(0);
            out.get(0)[0] = first[0];
        }
        return out;
    }
}
