package com.prilevik.railwaysuntold.worldgen.station;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.CustomNbtLoader;
import com.prilevik.railwaysuntold.config.RailwaysUntoldJsonConfig;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicValidator;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * Manages loading and caching of custom station schematics.
 * Handles validation and fallback to default stations when custom ones are invalid.
 */
public class CustomStationLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This state is static and shared process-wide, with no synchronization.
     */
    private static NbtSchematicLoader.LoadedSchematic customSchematic = null;
    private static SchematicValidator.SchematicValidationResult customValidation = null;
    private static boolean loadAttempted = false;
    private static boolean usingCustom = false;

    /**
     * Initialize the custom station loader.
     * Loads and validates the custom station NBT file if configured.
     * Safe to call multiple times - subsequent calls are no-ops.
     */
    public static void initialize() {
        if (loadAttempted) {
            LOGGER.debug("[CUSTOM-STATION] Already initialized, skipping");
            return;
        }
        // The flag is set before any check, so a failed load is not retried until clearCache. The
        // fields are reset so that every early return leaves the default station in effect.
        loadAttempted = true;
        usingCustom = false;
        customSchematic = null;
        customValidation = null;

        // Check if custom station is enabled
        if (!RailwaysUntoldJsonConfig.isCustomStationEnabled()) {
            return;
        }

        String stationNbtName = RailwaysUntoldJsonConfig.getStationNbt();
        if (stationNbtName == null || stationNbtName.isBlank()) {
            LOGGER.info("[CUSTOM-STATION] Custom station enabled but stationNbt is empty, using default");
            return;
        }

        if (!CustomNbtLoader.stationNbtExists(stationNbtName)) {
            LOGGER.warn("[CUSTOM-STATION] File not found: {}, using default station",
                CustomNbtLoader.getStationNbtPath(stationNbtName));
            return;
        }

        // Load the NBT data
        CompoundTag nbt = CustomNbtLoader.loadStationNbt(stationNbtName);
        if (nbt == null) {
            LOGGER.error("[CUSTOM-STATION] Failed to load NBT from {}, using default station", stationNbtName);
            return;
        }

        // Parse as StructureTemplate
        NbtSchematicLoader.LoadedSchematic schematic = NbtSchematicLoader.parseStructureTemplateNbt(nbt, stationNbtName);
        if (schematic == null) {
            LOGGER.error("[CUSTOM-STATION] Failed to parse NBT as StructureTemplate, using default station");
            return;
        }

        // Validate the schematic
        SchematicValidator.SchematicValidationResult validation = SchematicValidator.validate(schematic);
        if (!validation.valid) {
            LOGGER.error("[CUSTOM-STATION] Validation failed: {}, using default station", validation.errorMessage);
            return;
        }

        // Success - custom station is ready
        customSchematic = schematic;
        customValidation = validation;
        usingCustom = true;
    }

    /**
     * Get the custom station schematic if loaded and valid.
     * Returns null if no custom station or it failed validation.
     */
    @Nullable
    public static NbtSchematicLoader.LoadedSchematic getCustomSchematic() {
        return customSchematic;
    }

    /**
     * Get the validation result for the custom station.
     * Returns null if no custom station was loaded.
     */
    @Nullable
    public static SchematicValidator.SchematicValidationResult getCustomValidation() {
        // This is also null when the file loaded but failed validation, because only a passing
        // result is stored.
        return customValidation;
    }

    /**
     * Check if we're currently using a custom station.
     */
    public static boolean isUsingCustomStation() {
        return usingCustom;
    }

    /**
     * Check if the loader has been initialized.
     */
    public static boolean isInitialized() {
        return loadAttempted;
    }

    /**
     * Clear the cached custom station data so the next initialize call reloads it.
     */
    public static void clearCache() {
        // This drops the cached schematic and the attempt flag. The next initialize then rereads
        // the config and the file.
        customSchematic = null;
        customValidation = null;
        loadAttempted = false;
        usingCustom = false;
    }

    /**
     * The class holds only static members and is not instantiated.
     */
    private CustomStationLoader() {
    }
}
