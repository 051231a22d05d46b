package com.prilevik.railwaysuntold.worldgen.train;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.CustomNbtLoader;
import com.prilevik.railwaysuntold.config.RailwaysUntoldJsonConfig;

import dev.architectury.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.slf4j.Logger;

/**
 * Handles loading and validation of custom train configurations.
 *
 * <p>This loader reads train NBT files specified in the mod config
 * and validates them for use in train placement. If loading fails,
 * the system gracefully falls back to the default train.
 *
 * <p>Usage:
 * <pre>
 * CustomTrainLoader.initialize();
 *
 * // Check if custom train is active
 * if (CustomTrainLoader.isUsingCustomTrain()) {
 *     TrainValidationData.ValidationResult validation = CustomTrainLoader.getCustomValidation();
 * }
 * </pre>
 *
 * @see CustomNbtLoader
 * @see TrainSchematicValidator
 * @see RailwaysUntoldJsonConfig
 */
public class CustomTrainLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Cached validation result for custom train */
    private static volatile TrainValidationData.ValidationResult customTrainValidation = null;

    /** Flag indicating if initialization has been attempted */
    private static volatile boolean loadAttempted = false;

    /** Flag indicating if using custom train (vs default) */
    private static volatile boolean usingCustom = false;

    /** Error messages from the last load attempt */
    private static final List<String> loadErrors = new ArrayList<>();

    /**
     * Initializes custom train loading based on current config.
     *
     * <p>Only the first call loads; later calls do nothing until
     * {@link #clearCache()} has been called.
     */
    public static void initialize() {
        // Returns even after a failed or disabled load. Only clearCache allows another attempt.
        if (loadAttempted) {
            return; // Already loaded
        }

        // Set before any check, so every early return below still counts as an attempt.
        loadAttempted = true;
        usingCustom = false;
        customTrainValidation = null;
        loadErrors.clear();

        // Check if custom train is enabled
        if (!RailwaysUntoldJsonConfig.isCustomTrainEnabled()) {
            // Disabled is not an error, so hasLoadErrors stays false and the default train is
            // used.
            return;
        }

        String trainNbtName = RailwaysUntoldJsonConfig.getTrainNbt();
        // A blank name is only logged, not recorded in loadErrors.
        if (trainNbtName == null || trainNbtName.isBlank()) {
            LOGGER.info("[CUSTOM-TRAIN] Custom train enabled but trainNbt is empty, using default");
            return;
        }

        // Check if file exists first for better error message
        if (!CustomNbtLoader.trainNbtExists(trainNbtName)) {
            // Existence is checked first so the recorded error carries the full resolved path.
            String error = "Custom train file not found: " + CustomNbtLoader.getTrainNbtPath(trainNbtName);
            LOGGER.warn("[CUSTOM-TRAIN] {}, using default train", error);
            loadErrors.add(error);
            return;
        }

        // Load the NBT file
        CompoundTag nbt = CustomNbtLoader.loadTrainNbt(trainNbtName);
        // A null result from the loader is treated as a failure and recorded.
        if (nbt == null) {
            String error = "Failed to load NBT from: " + trainNbtName;
            LOGGER.error("[CUSTOM-TRAIN] {}, using default train", error);
            loadErrors.add(error);
            return;
        }

        // Validate the custom train structure using flexible validator
        TrainValidationData.ValidationResult result = TrainSchematicValidator.loadAndValidateFlexible(nbt, Direction.SOUTH);

        // Invalid trains are rejected with the validator's message, and the default train is used.
        if (!result.valid) {
            String error = "Custom train validation failed: " + result.errorMessage;
            LOGGER.error("[CUSTOM-TRAIN] {}, using default train", error);
            loadErrors.add(error);
            return;
        }

        // Success! Cache the validation result
        customTrainValidation = result;
        // Written after the result, so a caller that sees true finds the validation already set.
        usingCustom = true;

        // Runs only on success and only logs. It never rejects the train.
        warnIfRailwayBlocksMissing(result);
    }

    /**
     * Gets the cached validation result for the custom train.
     *
     * @return Validation result if custom train loaded successfully, null otherwise
     */
    @Nullable
    public static TrainValidationData.ValidationResult getCustomValidation() {
        // Null when disabled, failed, blank-named or not yet initialized.
        return customTrainValidation;
    }

    /**
     * Checks if a custom train is currently active.
     *
     * @return true if custom train is loaded and validated, false if using default
     */
    public static boolean isUsingCustomTrain() {
        return usingCustom;
    }

    /**
     * Checks if loading has been attempted (success or failure).
     *
     * @return true if initialize() has been called
     */
    public static boolean isInitialized() {
        return loadAttempted;
    }

    /**
     * Clears the cached validation result.
     *
     * <p>This allows reinitialization with a new config.
     * Call this before calling initialize() again after a config reload.
     */
    public static void clearCache() {
        customTrainValidation = null;
        loadAttempted = false;
        usingCustom = false;
        loadErrors.clear();
    }

    /**
     * Gets the list of errors encountered during loading (for debugging).
     *
     * @return List of error messages
     */
    public static List<String> getLoadErrors() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(loadErrors);
    }

    /**
     * Checks if any errors occurred during loading.
     *
     * @return true if errors were encountered
     */
    public static boolean hasLoadErrors() {
        return !loadErrors.isEmpty();
    }

    /**
     * Warns if the custom train references Steam 'n' Rails blocks but the mod is not installed.
     * Only checks the contraption NBT Palette tag, not the entire schematic.
     */
    private static void warnIfRailwayBlocksMissing(TrainValidationData.ValidationResult result) {
        // With the "railways" mod present there is nothing to warn about, so the palette is not
        // scanned.
        if (Platform.isModLoaded("railways")) {
            return;
        }

        // Search the contraption NBT Palette for railways:* blocks
        CompoundTag contraptionNbt = result.getFirstContraptionNbt();
        // A missing Blocks or Palette tag ends the check without a warning.
        if (!contraptionNbt.contains("Blocks", Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag blocksTag = contraptionNbt.getCompound("Blocks");
        if (!blocksTag.contains("Palette", Tag.TAG_LIST)) {
            return;
        }
        ListTag palette = blocksTag.getList("Palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag entry = palette.getCompound(i);
            String name = entry.getString("Name");
            // Warns once at the first matching entry and stops scanning.
            if (name.startsWith("railways:")) {
                LOGGER.warn("[CUSTOM-TRAIN] Custom train references Steam 'n' Rails blocks but the mod is not installed. Some blocks may be missing from the placed train.");
                return;
            }
        }
    }

    /**
     * Private so the class is never instantiated.
     */
    private CustomTrainLoader() {
        // Static utility class
    }
}
