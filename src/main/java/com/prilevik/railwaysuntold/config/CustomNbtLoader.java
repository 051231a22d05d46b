/*
 * Maps a configured file name to a path in the station, train or event folder and reads it as
 * gzip-compressed NBT. Each public method passes the folder from RailwaysUntoldJsonConfig to the
 * private resolve, isReadableFile or load helper, so the folder is looked up again on every call.
 * The existence check and the loaders turn a null or blank name into false or null, and a missing
 * or unreadable file into false or null with a log line, never an exception.
 */
package com.prilevik.railwaysuntold.config;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;

/**
 * Reads custom structure files (gzip-compressed {@code .nbt}, as structure blocks save them) by
 * file name from the folders {@link RailwaysUntoldJsonConfig} names. A name without extension gets
 * {@code .nbt}.
 */
public final class CustomNbtLoader {

    private static final Logger LOGGER = LogUtils.getLogger();

    private CustomNbtLoader() {}

    // ===== Stations =====

    public static Path getStationNbtPath(String fileName) {
        return resolve(RailwaysUntoldJsonConfig.getStationsNbtDir(), fileName);
    }

    public static boolean stationNbtExists(String fileName) {
        return isReadableFile(RailwaysUntoldJsonConfig.getStationsNbtDir(), fileName);
    }

    @Nullable
    public static CompoundTag loadStationNbt(String fileName) {
        return load(RailwaysUntoldJsonConfig.getStationsNbtDir(), fileName);
    }

    // ===== Trains =====

    public static Path getTrainNbtPath(String fileName) {
        return resolve(RailwaysUntoldJsonConfig.getTrainsNbtDir(), fileName);
    }

    public static boolean trainNbtExists(String fileName) {
        return isReadableFile(RailwaysUntoldJsonConfig.getTrainsNbtDir(), fileName);
    }

    @Nullable
    public static CompoundTag loadTrainNbt(String fileName) {
        return load(RailwaysUntoldJsonConfig.getTrainsNbtDir(), fileName);
    }

    // ===== Events =====

    /** An event structure from the folder {@link RailwaysUntoldJsonConfig#getEventsNbtDir()} lists. */
    @Nullable
    public static CompoundTag loadEventNbt(String fileName) {
        return load(RailwaysUntoldJsonConfig.getEventsNbtDir(), fileName);
    }

    // ===== Reading =====

    private static Path resolve(Path folder, String fileName) {
        // Trimming comes first, so " depot " becomes "depot.nbt"; the extension test ignores case,
        // so "Depot.NBT" is kept as written.
        String name = fileName.trim();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".nbt")) {
            name = name + ".nbt";
        }
        return folder.resolve(name);
    }

    private static boolean isReadableFile(Path folder, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        Path file = resolve(folder, fileName);
        // Both tests are needed: a folder with that name, or a file the process cannot read,
        // counts as absent.
        return Files.isRegularFile(file) && Files.isReadable(file);
    }

    @Nullable
    private static CompoundTag load(Path folder, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        Path file = resolve(folder, fileName);
        // A missing file is only a warning and gives null, so every caller of the load methods
        // must handle null.
        if (!Files.isRegularFile(file)) {
            LOGGER.warn("[CUSTOM-NBT] File not found: {}", file);
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            // A file that is not valid gzip NBT fails here with an IOException, which is caught
            // below and also gives null.
            return NbtIo.readCompressed(in);
        } catch (IOException e) {
            LOGGER.error("[CUSTOM-NBT] Could not read {}: {}", file, e.getMessage());
            return null;
        }
    }
}
