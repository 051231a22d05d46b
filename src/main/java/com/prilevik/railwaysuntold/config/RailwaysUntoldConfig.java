package com.prilevik.railwaysuntold.config;

import com.prilevik.railwaysuntold.Config;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Reads the mod's settings from the COMMON config ({@link Config#SPEC}).
 *
 * <p>The static getters answer the current file values; until the file has been loaded they answer
 * the defaults. {@link #getDefault()} hands out an instance carrying the per-run settings the
 * orchestrator, head manager and planners pass around.
 */
public final class RailwaysUntoldConfig {

    /** Grow track toward villages. */
    public final boolean ENABLE_VILLAGE_TARGETING;
    /** Master switch for structure and terrain avoidance. */
    public final boolean ENABLE_ALL_AVOIDANCE;
    /** Also avoid structures below the track level. */
    public final boolean AVOID_UNDERGROUND_STRUCTURES;
    /** Villages closer than this to the world spawn are not targeted. */
    public final int VILLAGE_MIN_DISTANCE_FROM_SPAWN;
    /** Distance kept from structures, in blocks. */
    public final int STRUCTURE_BUFFER_DISTANCE;

    private RailwaysUntoldConfig() {
        this.ENABLE_VILLAGE_TARGETING = read(Config.VILLAGE_TARGETING);
        this.ENABLE_ALL_AVOIDANCE = read(Config.ALL_AVOIDANCE);
        this.AVOID_UNDERGROUND_STRUCTURES = read(Config.AVOID_UNDERGROUND_STRUCTURES);
        this.VILLAGE_MIN_DISTANCE_FROM_SPAWN = read(Config.VILLAGE_MIN_DISTANCE_FROM_SPAWN);
        this.STRUCTURE_BUFFER_DISTANCE = read(Config.STRUCTURE_BUFFER_DISTANCE);
    }

    /** An instance holding the settings as they are now in the config file. */
    public static RailwaysUntoldConfig getDefault() {
        return new RailwaysUntoldConfig();
    }

    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
        return Config.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    // ===== General =====

    public static String getDefaultTracksBackend() {
        return read(Config.DEFAULT_TRACKS);
    }

    public static boolean isVerboseLoggingEnabled() {
        return read(Config.VERBOSE_LOGGING);
    }

    // ===== Track geometry =====

    /** The smallest curve radius, as the active track backend allows it. */
    public static int getMinCurveRadius() {
        return TrackBackends.minimumCurveRadius(read(Config.MIN_CURVE_RADIUS));
    }

    /** The largest curve radius, as the active track backend allows it, never below the smallest. */
    public static int getMaxCurveRadius() {
        return Math.max(getMinCurveRadius(), TrackBackends.maximumCurveRadius(read(Config.MAX_CURVE_RADIUS)));
    }

    /** The steepest slope (rise per block), as the active track backend allows it. */
    public static double getMaxSlopeRatio() {
        return TrackBackends.maximumGrade(read(Config.MAX_SLOPE_RATIO));
    }

    public static boolean areBankingCurvesEnabled() {
        return read(Config.BANKING_CURVES);
    }

    public static boolean areLateralsEnabled() {
        return read(Config.LATERALS);
    }

    public static int getLateralOffset() {
        return read(Config.LATERAL_OFFSET);
    }

    public static int getHorizontalExpansion() {
        return read(Config.HORIZONTAL_EXPANSION);
    }

    public static int getVerticalExpansion() {
        return read(Config.VERTICAL_EXPANSION);
    }

    // ===== Avoidance and events =====

    public static boolean isAllAvoidanceEnabled() {
        return read(Config.ALL_AVOIDANCE);
    }

    public static boolean isTerrainCurveAvoidanceEnabled() {
        return read(Config.TERRAIN_CURVE_AVOIDANCE);
    }

    /** The raw comma-separated list of structure sets that are not avoided. */
    public static String getStructureBlacklist() {
        return read(Config.STRUCTURE_BLACKLIST);
    }

    public static boolean areCustomEventsEnabled() {
        return read(Config.CUSTOM_EVENTS);
    }

    // ===== Contraptions =====

    public static boolean areContraptionWorkstationsEnabled() {
        return read(Config.CONTRAPTION_WORKSTATIONS);
    }

    public static boolean isContraptionBedSleepingEnabled() {
        return read(Config.CONTRAPTION_BED_SLEEPING);
    }

    public static boolean isSolidTrackCollisionEnabled() {
        return read(Config.SOLID_TRACK_COLLISION);
    }

    // ===== Integrations =====

    public static boolean isLostCitiesIntegrationEnabled() {
        return read(Config.LOST_CITIES_INTEGRATION);
    }

    public static int getIrMinCurveRadius() {
        return read(Config.IR_MIN_CURVE_RADIUS);
    }

    /** The largest IR curve radius, never below the smallest. */
    public static int getIrMaxCurveRadius() {
        return Math.max(getIrMinCurveRadius(), read(Config.IR_MAX_CURVE_RADIUS));
    }

    public static int getIrSlopeRun() {
        return read(Config.IR_SLOPE_RUN);
    }

    public static int getIrMaxSegmentLength() {
        return read(Config.IR_MAX_SEGMENT_LENGTH);
    }

    public static double getIrGauge() {
        return read(Config.IR_GAUGE);
    }

    public static String getIrTrackType() {
        return read(Config.IR_TRACK_TYPE);
    }

    public static double getIrCurvosity() {
        return read(Config.IR_CURVOSITY);
    }

    public static String getIrRailBed() {
        return read(Config.IR_RAIL_BED);
    }

    public static String getIrRailBedFill() {
        return read(Config.IR_RAIL_BED_FILL);
    }

    public static String getIrOnValidationFail() {
        return read(Config.IR_ON_VALIDATION_FAIL);
    }
}
