/*
 * Defines every setting of the mod's COMMON config as a Forge config spec, built once when this
 * class is first initialised. Each value is defined on one shared builder inside a named section:
 * push opens the section and pop closes it. The finished SPEC holds all of them, and
 * RailwaysUntoldConfig reads the values from it. Keys are addressed by section and name, so the
 * same name can appear in two sections, as min_curve_radius does under track and under
 * immersive_railroading. Ranged values carry their bounds in the spec, and nothing here relates
 * one value to another.
 */
package com.prilevik.railwaysuntold;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The COMMON config file ({@code config/railways-untold/config.toml}), registered by the entrypoint
 * through Forge Config API Port. Every value the mod reads is defined here with its default;
 * {@link com.prilevik.railwaysuntold.config.RailwaysUntoldConfig} is the mod-wide way to read them.
 */
public final class Config {

    /**
     * Static initialisers run in textual order, so this builder exists before the static block
     * below uses it. It is only used while the class initialises.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // ===== General =====
    public static final ForgeConfigSpec.ConfigValue<String> DEFAULT_TRACKS;
    public static final ForgeConfigSpec.BooleanValue VERBOSE_LOGGING;

    // ===== Track geometry =====
    public static final ForgeConfigSpec.IntValue MIN_CURVE_RADIUS;
    /**
     * The minimum and maximum radius are bounded separately (4 to 256 each), so a file may set the
     * maximum below the minimum. RailwaysUntoldConfig.getMaxCurveRadius takes the larger of the
     * two, so a maximum below the minimum reads as the minimum.
     */
    public static final ForgeConfigSpec.IntValue MAX_CURVE_RADIUS;
    /**
     * A rise per horizontal block: the default 0.5 is one block up for every two blocks along.
     */
    public static final ForgeConfigSpec.DoubleValue MAX_SLOPE_RATIO;
    public static final ForgeConfigSpec.BooleanValue BANKING_CURVES;
    public static final ForgeConfigSpec.BooleanValue LATERALS;
    /**
     * Sets the size of one S-bend only; whether laterals are used at all is the separate LATERALS
     * switch.
     */
    public static final ForgeConfigSpec.IntValue LATERAL_OFFSET;
    public static final ForgeConfigSpec.IntValue HORIZONTAL_EXPANSION;
    public static final ForgeConfigSpec.IntValue VERTICAL_EXPANSION;

    // ===== Avoidance =====
    public static final ForgeConfigSpec.BooleanValue ALL_AVOIDANCE;
    public static final ForgeConfigSpec.BooleanValue TERRAIN_CURVE_AVOIDANCE;
    public static final ForgeConfigSpec.BooleanValue AVOID_UNDERGROUND_STRUCTURES;
    public static final ForgeConfigSpec.IntValue STRUCTURE_BUFFER_DISTANCE;
    /**
     * A single comma-separated string rather than a list. StructureAvoidanceFilter splits it on
     * commas, trims and lowercases each entry, and adds the minecraft namespace when an entry has
     * none.
     */
    public static final ForgeConfigSpec.ConfigValue<String> STRUCTURE_BLACKLIST;

    // ===== Villages and events =====
    public static final ForgeConfigSpec.BooleanValue VILLAGE_TARGETING;
    public static final ForgeConfigSpec.IntValue VILLAGE_MIN_DISTANCE_FROM_SPAWN;
    public static final ForgeConfigSpec.BooleanValue CUSTOM_EVENTS;

    // ===== Contraptions =====
    public static final ForgeConfigSpec.BooleanValue CONTRAPTION_WORKSTATIONS;
    public static final ForgeConfigSpec.BooleanValue CONTRAPTION_BED_SLEEPING;
    public static final ForgeConfigSpec.BooleanValue SOLID_TRACK_COLLISION;

    // ===== Integrations =====
    public static final ForgeConfigSpec.BooleanValue LOST_CITIES_INTEGRATION;
    public static final ForgeConfigSpec.IntValue IR_MIN_CURVE_RADIUS;
    public static final ForgeConfigSpec.IntValue IR_MAX_CURVE_RADIUS;
    /**
     * Stored as the run N of a 1:N grade, the inverse of MAX_SLOPE_RATIO. The default 20 is one
     * block of rise per 20 blocks, 0.05 per block.
     */
    public static final ForgeConfigSpec.IntValue IR_SLOPE_RUN;
    public static final ForgeConfigSpec.IntValue IR_MAX_SEGMENT_LENGTH;
    public static final ForgeConfigSpec.DoubleValue IR_GAUGE;
    public static final ForgeConfigSpec.ConfigValue<String> IR_TRACK_TYPE;
    public static final ForgeConfigSpec.DoubleValue IR_CURVOSITY;
    public static final ForgeConfigSpec.ConfigValue<String> IR_RAIL_BED;
    public static final ForgeConfigSpec.ConfigValue<String> IR_RAIL_BED_FILL;
    /**
     * A free string: the spec does not limit it to SKIP, RETRY or FORCE.
     */
    public static final ForgeConfigSpec.ConfigValue<String> IR_ON_VALIDATION_FAIL;

    /**
     * Assigned last in the static block, after every define, so the built spec covers every value
     * above.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // Every push is matched by a pop before the next section opens. Without that pop, later
        // keys would nest inside this section.
        BUILDER.comment("General settings").push("general");
        DEFAULT_TRACKS = BUILDER
                .comment("Track backend used when several rail mods are installed: create or immersive_railroading")
                .define("default_tracks", "create");
        VERBOSE_LOGGING = BUILDER
                .comment("Log detailed placement and planning diagnostics")
                .define("verbose_logging", false);
        BUILDER.pop();

        BUILDER.comment("Geometry of generated track").push("track");
        MIN_CURVE_RADIUS = BUILDER
                .comment("Smallest radius of generated curves, in blocks")
                .defineInRange("min_curve_radius", 16, 4, 256);
        MAX_CURVE_RADIUS = BUILDER
                .comment("Largest radius of generated curves, in blocks")
                .defineInRange("max_curve_radius", 32, 4, 256);
        MAX_SLOPE_RATIO = BUILDER
                .comment("Steepest slope as rise per horizontal block (slope end blocks excluded)")
                .defineInRange("max_slope_ratio", 0.5, 0.05, 1.0);
        BANKING_CURVES = BUILDER
                .comment("Let curves change height along their arc")
                .define("banking_curves", true);
        LATERALS = BUILDER
                .comment("Let straight runs shift sideways toward their target with S-bends")
                .define("laterals", true);
        LATERAL_OFFSET = BUILDER
                .comment("Largest sideways shift of one lateral S-bend, in blocks")
                .defineInRange("lateral_offset", 4, 1, 32);
        HORIZONTAL_EXPANSION = BUILDER
                .comment("Blocks cleared and checked on each side of the track")
                .defineInRange("horizontal_expansion", 2, 0, 16);
        VERTICAL_EXPANSION = BUILDER
                .comment("Blocks cleared and checked above the track")
                .defineInRange("vertical_expansion", 4, 0, 32);
        BUILDER.pop();

        BUILDER.comment("What generated track steers around").push("avoidance");
        ALL_AVOIDANCE = BUILDER
                .comment("Master switch for all structure and terrain avoidance")
                .define("enable_all_avoidance", true);
        TERRAIN_CURVE_AVOIDANCE = BUILDER
                .comment("Curve around cliffs, mountains and ravines instead of only bridging or tunnelling")
                .define("terrain_curve_avoidance", true);
        AVOID_UNDERGROUND_STRUCTURES = BUILDER
                .comment("Also avoid structures below the track level")
                .define("avoid_underground_structures", true);
        STRUCTURE_BUFFER_DISTANCE = BUILDER
                .comment("Distance kept from structures, in blocks")
                .defineInRange("structure_buffer_distance", 8, 0, 64);
        STRUCTURE_BLACKLIST = BUILDER
                .comment("Structure sets that are not steered around, comma-separated (namespace defaults to minecraft)")
                .define("structure_blacklist", "minecraft:mineshafts, minecraft:buried_treasures, "
                        + "minecraft:strongholds, minecraft:ancient_cities, minecraft:trail_ruins, "
                        + "minecraft:ocean_ruins, minecraft:shipwrecks, minecraft:ruined_portals, "
                        + "minecraft:nether_fossils");
        BUILDER.pop();

        BUILDER.comment("Villages, stations and events").push("villages");
        VILLAGE_TARGETING = BUILDER
                .comment("Grow track toward villages and build stations there")
                .define("village_targeting", true);
        VILLAGE_MIN_DISTANCE_FROM_SPAWN = BUILDER
                .comment("Villages closer than this to the world spawn are not targeted, in blocks")
                .defineInRange("village_min_distance_from_spawn", 100, 0, 10000);
        CUSTOM_EVENTS = BUILDER
                .comment("Use the event structures placed in the events folder of the JSON config")
                .define("custom_events", true);
        BUILDER.pop();

        BUILDER.comment("Blocks that work on moving trains").push("contraptions");
        CONTRAPTION_WORKSTATIONS = BUILDER
                .comment("Crafting tables, anvils and other workstations work on moving contraptions")
                .define("workstations", true);
        CONTRAPTION_BED_SLEEPING = BUILDER
                .comment("Players can sleep in beds on moving contraptions")
                .define("bed_sleeping", true);
        SOLID_TRACK_COLLISION = BUILDER
                .comment("Curved Create track has solid collision along its curve")
                .define("solid_track_collision", true);
        BUILDER.pop();

        // This section holds only the Lost Cities switch. The Immersive Railroading settings get
        // their own section below.
        BUILDER.comment("Other mods").push("integration");
        LOST_CITIES_INTEGRATION = BUILDER
                .comment("Route track between Lost Cities cities when Lost Cities is installed")
                .define("lost_cities", true);
        BUILDER.pop();

        BUILDER.comment("Immersive Railroading track backend").push("immersive_railroading");
        // Shares its key name with track.min_curve_radius but has its own section and wider bounds
        // (8 to 1000). It is read by getIrMinCurveRadius without the track backend adjustment.
        IR_MIN_CURVE_RADIUS = BUILDER
                .comment("Smallest curve radius, in blocks")
                .defineInRange("min_curve_radius", 20, 8, 1000);
        IR_MAX_CURVE_RADIUS = BUILDER
                .comment("Largest curve radius, in blocks")
                .defineInRange("max_curve_radius", 60, 8, 1000);
        IR_SLOPE_RUN = BUILDER
                .comment("Steepest grade as 1:N; this is N")
                .defineInRange("slope_run", 20, 2, 200);
        IR_MAX_SEGMENT_LENGTH = BUILDER
                .comment("Longest single generated track piece, in blocks")
                .defineInRange("max_segment_length", 64, 8, 1000);
        IR_GAUGE = BUILDER
                .comment("Track gauge in metres")
                .defineInRange("gauge", 1.435, 0.2, 3.0);
        IR_TRACK_TYPE = BUILDER
                .comment("Immersive Railroading track definition id")
                .define("track_type", "immersiverailroading:track/default.json");
        IR_CURVOSITY = BUILDER
                .comment("Curvosity of generated curves")
                .defineInRange("curvosity", 1.0, 0.25, 2.0);
        IR_RAIL_BED = BUILDER
                .comment("Rail bed block id, or none")
                .define("rail_bed", "minecraft:gravel");
        IR_RAIL_BED_FILL = BUILDER
                .comment("Block id filling under the rail bed, or none")
                .define("rail_bed_fill", "minecraft:cobblestone");
        IR_ON_VALIDATION_FAIL = BUILDER
                .comment("When Immersive Railroading rejects a piece: SKIP, RETRY or FORCE")
                .define("on_validation_fail", "FORCE");
        BUILDER.pop();

        // build() runs once; the values defined above belong to this spec.
        SPEC = BUILDER.build();
    }

    /**
     * Holds only static values, so it is never instantiated.
     */
    private Config() {}
}
