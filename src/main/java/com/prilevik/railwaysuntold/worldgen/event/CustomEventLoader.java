package com.prilevik.railwaysuntold.worldgen.event;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.CustomNbtLoader;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.config.RailwaysUntoldJsonConfig;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicValidator;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * Loads and validates custom event schematics from the events NBT directory.
 *
 * Valid schematics are cached for later selection.
 * Invalid schematics are logged and skipped.
 */
public class CustomEventLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Loaded and validated event schematics.
     */
    private static final List<ValidatedEventSchematic> validEvents = new ArrayList<>();

    /**
     * Flag indicating whether loading has been completed.
     */
    private static boolean initialized = false;

    /**
     * A validated event schematic ready for spawning.
     */
    public static class ValidatedEventSchematic {
        public final String filename;
        public final NbtSchematicLoader.LoadedSchematic schematic;
        public final SchematicValidator.SchematicValidationResult validation;

        public ValidatedEventSchematic(String filename, NbtSchematicLoader.LoadedSchematic schematic,
                                        SchematicValidator.SchematicValidationResult validation) {
            this.filename = filename;
            this.schematic = schematic;
            this.validation = validation;
        }
    }

    /**
     * Load and validate all event NBT files from the events NBT directory.
     *
     * Only processes files ending in .nbt.
     * Valid schematics are added to the cache.
     * Invalid schematics are logged with error details and skipped.
     */
    public static void initialize() {
        if (initialized) {
            LOGGER.debug("[CUSTOM-EVENT] Already initialized, skipping");
            return;
        }
        // The flag is set before any early return, so a disabled config, a missing directory or an
        // IOException all count as done. Nothing reloads until clearCache is called.
        initialized = true;
        validEvents.clear();

        // Check if custom events are enabled
        if (!RailwaysUntoldConfig.areCustomEventsEnabled()) {
            LOGGER.debug("[CUSTOM-EVENT] Custom events disabled in config");
            return;
        }

        Path eventsDir = RailwaysUntoldJsonConfig.getEventsNbtDir();
        if (!Files.exists(eventsDir) || !Files.isDirectory(eventsDir)) {
            LOGGER.info("[CUSTOM-EVENT] Events directory does not exist: {}", eventsDir);
            return;
        }

        int totalFiles = 0;
        int validCount = 0;
        int invalidCount = 0;

        // The glob limits the scan to names ending in .nbt; other files are neither counted nor
        // logged.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(eventsDir, "*.nbt")) {
            for (Path nbtFile : stream) {
                // Every matched file is counted before any check, so totalFiles equals validCount
                // plus invalidCount unless a scan error stops the loop.
                totalFiles++;
                String filename = nbtFile.getFileName().toString();

                // Load NBT
                CompoundTag nbt = CustomNbtLoader.loadEventNbt(filename);
                if (nbt == null) {
                    LOGGER.warn("[CUSTOM-EVENT] Failed to load NBT: {}", filename);
                    invalidCount++;
                    continue;
                }

                // Parse as StructureTemplate format
                NbtSchematicLoader.LoadedSchematic schematic =
                        NbtSchematicLoader.parseStructureTemplateNbt(nbt, filename);
                if (schematic == null) {
                    LOGGER.warn("[CUSTOM-EVENT] Failed to parse NBT as StructureTemplate: {}", filename);
                    invalidCount++;
                    continue;
                }

                // Validate schematic
                SchematicValidator.SchematicValidationResult validation =
                        SchematicValidator.validate(schematic);
                if (!validation.valid) {
                    LOGGER.warn("[CUSTOM-EVENT] Validation failed for {}: {}",
                            filename, validation.errorMessage);
                    invalidCount++;
                    continue;
                }

                // Cache valid schematic
                validEvents.add(new ValidatedEventSchematic(filename, schematic, validation));
                validCount++;

                LOGGER.info("[CUSTOM-EVENT] Loaded valid event schematic: {}", filename);
            }
        } catch (IOException e) {
            // Events added before the error stay in validEvents, and the summary below is still
            // logged.
            LOGGER.error("[CUSTOM-EVENT] Error scanning events directory: {}", e.getMessage(), e);
        }

        LOGGER.info("[CUSTOM-EVENT] Loaded {} valid event schematics ({} total, {} invalid)",
                validCount, totalFiles, invalidCount);
    }

    /**
     * Get a random valid event schematic.
     *
     * @param random Random source for selection
     * @return A valid event schematic, or null if none available
     */
    @Nullable
    public static ValidatedEventSchematic getRandomEvent(Random random) {
        // Returns null when nothing loaded, including when loading was skipped; nextInt below
        // needs a size of at least one.
        if (validEvents.isEmpty()) {
            return null;
        }
        int index = random.nextInt(validEvents.size());
        return validEvents.get(index);
    }

    /**
     * Check if any valid event schematics are available.
     */
    public static boolean hasValidEvents() {
        return !validEvents.isEmpty();
    }

    /**
     * Clear the cache and allow loading again.
     */
    public static void clearCache() {
        // Resetting the flag makes the next initialize re-read the config and rescan the
        // directory.
        validEvents.clear();
        initialized = false;
    }

    private CustomEventLoader() {
        // Utility class - no instantiation
    }
}
