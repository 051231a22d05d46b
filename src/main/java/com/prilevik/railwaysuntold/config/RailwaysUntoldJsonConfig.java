package com.prilevik.railwaysuntold.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * The JSON config for custom structures ({@code config/railways-untold/custom_structures.json}):
 * whether a custom station and starting train are used, their {@code .nbt} file names, and the
 * folders (relative to the config's folder) holding station, train and event structure files.
 * A missing file is written with the defaults and the folders are created; the file is read once.
 */
public final class RailwaysUntoldJsonConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Folder under Fabric's config directory. It holds the JSON file, and the structure folder
     * names resolve against it.
     */
    static final String FOLDER = "railways-untold";
    static final String FILE_NAME = "custom_structures.json";

    /** The file's fields, with their defaults. */
    static final class Values {
        boolean customStationEnabled = false;
        String stationNbt = "";
        boolean customTrainEnabled = false;
        String trainNbt = "";
        String stationsNbtDir = "stations";
        String trainsNbtDir = "trains";
        String eventsNbtDir = "events";
    }

    /**
     * Set once by values() and never reset here, so edits to the file take effect only on the next
     * start.
     */
    private static Values values;

    private RailwaysUntoldJsonConfig() {}

    public static boolean isCustomStationEnabled() {
        return values().customStationEnabled;
    }

    /** File name of the custom station structure in the stations folder. */
    public static String getStationNbt() {
        return values().stationNbt;
    }

    public static boolean isCustomTrainEnabled() {
        return values().customTrainEnabled;
    }

    /** File name of the custom starting train structure in the trains folder. */
    public static String getTrainNbt() {
        return values().trainNbt;
    }

    static Path getStationsNbtDir() {
        return configFolder().resolve(values().stationsNbtDir);
    }

    static Path getTrainsNbtDir() {
        return configFolder().resolve(values().trainsNbtDir);
    }

    /** Folder whose {@code *.nbt} files are the custom event structures. */
    public static Path getEventsNbtDir() {
        return configFolder().resolve(values().eventsNbtDir);
    }

    private static Path configFolder() {
        return FabricLoader.getInstance().getConfigDir().resolve(FOLDER);
    }

    /**
     * Synchronized so that concurrent first calls read, and possibly write, the file only once.
     */
    private static synchronized Values values() {
        if (values == null) {
            values = load(configFolder());
        }
        return values;
    }

    /** Reads the file in {@code folder}, writing it with defaults (and the structure folders) if missing. */
    static Values load(Path folder) {
        Path file = folder.resolve(FILE_NAME);
        Values loaded = new Values();
        try {
            if (Files.exists(file)) {
                // Gson returns null for an empty file, and the defaults built above are kept then.
                Values read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Values.class);
                if (read != null) {
                    loaded = read;
                }
            } else {
                // The defaults are written before fillBlanks, so the new file lists every field
                // with its default value.
                Files.createDirectories(folder);
                Files.writeString(file, GSON.toJson(loaded), StandardCharsets.UTF_8);
                LOGGER.info("[CONFIG] Wrote default custom structure config {}", file);
            }
            // Runs before the folders are made, so an empty folder name makes the default folder
            // and not the config folder itself.
            fillBlanks(loaded);
            for (String dir : new String[] {loaded.stationsNbtDir, loaded.trainsNbtDir, loaded.eventsNbtDir}) {
                try { // a folder that cannot be made leaves the settings read
                    Files.createDirectories(folder.resolve(dir));
                } catch (IOException e) {
                    LOGGER.error("[CONFIG] Could not create {}: {}", folder.resolve(dir), e.getMessage());
                }
            }
        } catch (IOException | JsonParseException e) {
            LOGGER.error("[CONFIG] Could not read {}: {}; using defaults", file, e.getMessage());
            // Anything read before the failure is discarded. An unparsable file gives all
            // defaults, and its folders are not created.
            loaded = new Values();
        }
        return loaded;
    }

    /** Fields missing from the file come back null from Gson; they take their defaults. */
    private static void fillBlanks(Values v) {
        Values defaults = new Values();
        // For the file names only null is replaced. An empty name stays, and the loader treats it
        // as no file. The folders also fall back when blank.
        if (v.stationNbt == null) v.stationNbt = defaults.stationNbt;
        if (v.trainNbt == null) v.trainNbt = defaults.trainNbt;
        if (v.stationsNbtDir == null || v.stationsNbtDir.isBlank()) v.stationsNbtDir = defaults.stationsNbtDir;
        if (v.trainsNbtDir == null || v.trainsNbtDir.isBlank()) v.trainsNbtDir = defaults.trainsNbtDir;
        if (v.eventsNbtDir == null || v.eventsNbtDir.isBlank()) v.eventsNbtDir = defaults.eventsNbtDir;
    }
}
