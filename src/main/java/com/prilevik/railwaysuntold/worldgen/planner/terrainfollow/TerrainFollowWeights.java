package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

/**
 * Tunables for the terrain-following generator, as named {@code public static final}
 * constants.
 */
public final class TerrainFollowWeights {
    private TerrainFollowWeights() {}

    // ----- Resolution -----------------------------------------------------------------

    /** Search grid cell edge in blocks. */
    public static final int CELL_SIZE = 8;

    /** Coarse search grid cell edge in blocks. */
    public static final int COARSE_CELL_SIZE = 32;

    /** Corridor band width in blocks. */
    public static final int CORRIDOR_BAND_WIDTH = 96;

    // ----- Cost-field weights ---------------------------------------------------------

    /** Distance weight; all other weights are interpreted relative to it (block units). */
    public static final double BASE_DISTANCE_WEIGHT = 1.0;
    /** Comfortable grade, as rise over horizontal run. */
    public static final double MAX_COMFORTABLE_GRADE = 0.15;
    /** Soft slope penalty weight. */
    public static final double GENTLE_SLOPE_WEIGHT = 40.0;
    /** Penalty weight for slopes beyond {@link #MAX_COMFORTABLE_GRADE}; high but finite so
     *  a necessary climb stays routable. */
    public static final double STEEP_SLOPE_WEIGHT = 400.0;
    /** Bend penalty for a 45° turn between successive moves. */
    public static final double CURVATURE_45_COST = 6.0;
    /** Bend penalty for a 90° turn between successive moves. */
    public static final double CURVATURE_90_COST = 40.0;

    // ----- Corridor band --------------------------------------------------------------

    /** Lateral margin as a fraction of corridor length… */
    public static final double LATERAL_MARGIN_FRACTION = 0.3;
    /** …clamped to this block range. */
    public static final int MIN_MARGIN_BLOCKS = 256;
    /**
     * Example: a 1000-block corridor gives 300 blocks of margin. 500 blocks gives 150, raised to
     * 256; 2000 gives 600, lowered to 384.
     */
    public static final int MAX_MARGIN_BLOCKS = 384;
    /** Minimum track length between bends (blocks). */
    public static final int MIN_CORNER_SPACING = 32;

    // ----- Expensive-context penalties (added on top of terrain slope) ----------------

    public static final double STRUCTURE_HALO_COST = 200.0;
    /** Radius in blocks around a structure that is softly discouraged. */
    public static final int STRUCTURE_HALO_BLOCKS = 16;
    /**
     * Penalties are in block units of BASE_DISTANCE_WEIGHT, so crossing existing track weighs like
     * 120 extra blocks of distance.
     */
    public static final double EXISTING_TRACK_COST = 120.0;
    public static final double CITY_STREET_COST = 25.0;
    /**
     * A city body weighs like 600 blocks, twice the ocean entry cost, against 25 for a city
     * street.
     */
    public static final double CITY_BODY_COST = 600.0;
    /** Open-water crossing. Penalized rather than blocking, so coastal destinations stay
     *  reachable. */
    public static final double OCEAN_ENTER_COST = 300.0;
    /** Blocks above sea level below which a column is checked for water. */
    public static final int WATER_GATE_ABOVE_SEA_BLOCKS = 8;

    /** Inland river crossing. */
    public static final double RIVER_ENTER_COST = 150.0;

    // ----- Descent ---------------------------------------------------------------------

    public static final int MAX_DESCENT_SCAN_STEPS = 160;
    public static final int MIN_DESCENT_DROP = 24;
    public static final int DESCENT_RISE_TOLERANCE = 8;
    public static final double DESCENT_DROP_WEIGHT = 1.0;
    public static final double DESCENT_DEST_ALIGN_WEIGHT = 4.0;

    // ----- Land connectivity ------------------------------------------------------------

    public static final int CONNECTIVITY_CELL_SIZE = 96;
    public static final int MAX_LAND_CONNECT_DISTANCE = 3000;
    public static final int CONNECTIVITY_SUBSAMPLES = 3;

    // ----- Island hopping ---------------------------------------------------------------

    public static final int ISLAND_HOP_SCAN_RANGE = 768;
    public static final int ISLAND_HOP_MAX_DEVIATION = 128;
    public static final int ISLAND_HOP_SCAN_STEP = 24;
    public static final int ISLAND_HOP_MIN_PROGRESS = 64;
    public static final int MAX_ISLAND_HOPS = 24;

    // ----- Backward detours -------------------------------------------------------------

    public static final int BACKWARD_DETOUR_LIMIT_BLOCKS = 48;
    public static final int BACKWARD_DETOUR_MIN_ROUTE_BLOCKS = 64;
}
