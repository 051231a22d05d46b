/*
 * Exercises the config layer against real files in a JUnit temp folder: the TOML spec registered
 * through the Forge config port, its getters, and rules that read them (slope, structure height,
 * blacklist), plus the JSON settings and station NBT loading. Registering reads the given file,
 * writes it when missing, and rewrites it where a value is out of range or of the wrong kind. The
 * registered values are shared across tests, so after each test the spec is registered again from
 * a fresh file and later tests see the defaults.
 */
package com.prilevik.railwaysuntold.config;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.Config;
import com.prilevik.railwaysuntold.util.track.SlopeValidator;
import com.prilevik.railwaysuntold.worldgen.terrain.StructureDetector;

import fuzs.forgeconfigapiport.api.config.v2.ForgeConfigRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RailwaysUntoldConfigTest {

    /**
     * JUnit gives each test a new folder, so every registration reads its own file.
     */
    @TempDir
    Path dir;

    /**
     * Registers the spec as a COMMON config under the mod id; registering again with another path
     * replaces the values the getters answer.
     */
    private static void register(Path file) {
        ForgeConfigRegistry.INSTANCE.register("railwaysuntold", ModConfig.Type.COMMON, Config.SPEC, file.toString());
    }

    /** Other tests read the defaults: reload them from a fresh file. */
    @AfterEach
    void restoreDefaults() {
        // The defaults folder does not exist yet, so a new file with default values is written and
        // read.
        register(dir.resolve("defaults/config.toml"));
    }

    @Test
    void missingFileIsWrittenWithDefaultsThatTheGettersAnswer() throws IOException {
        // Neither the folder nor the file exists; registering creates both.
        Path file = dir.resolve("railways-untold/config.toml");
        register(file);

        String written = Files.readString(file);
        assertTrue(written.contains("[track]"));
        assertTrue(written.contains("max_slope_ratio = 0.5"));
        assertTrue(written.contains("default_tracks = \"create\""));
        assertEquals(0.5, RailwaysUntoldConfig.getMaxSlopeRatio());
        assertEquals("create", RailwaysUntoldConfig.getDefaultTracksBackend());
        assertTrue(RailwaysUntoldConfig.getDefault().ENABLE_ALL_AVOIDANCE);
    }

    @Test
    void changedValuesInTheFileReachTheGettersAndBadOnesAreCorrected() throws IOException {
        Path file = dir.resolve("config.toml");
        // The file holds what a hand edit can: a comment line, a trailing comment, a single-quoted
        // string, an out-of-range integer and a string where a number belongs.
        Files.writeString(file, """
                # edited by a server admin
                [general]
                default_tracks = "immersive_railroading"   # a comment after a value
                verbose_logging = true
                [track]
                max_slope_ratio = 0.3
                min_curve_radius = 1
                max_curve_radius = 48
                [avoidance]
                structure_blacklist = 'villages, Minecraft:Mineshafts'
                avoid_underground_structures = false
                [villages]
                village_targeting = false
                village_min_distance_from_spawn = "far"
                """);
        register(file);

        assertEquals("immersive_railroading", RailwaysUntoldConfig.getDefaultTracksBackend());
        assertTrue(RailwaysUntoldConfig.isVerboseLoggingEnabled());
        assertEquals(48, RailwaysUntoldConfig.getMaxCurveRadius());
        assertEquals(16, RailwaysUntoldConfig.getMinCurveRadius(), "out of range: back to the default");
        RailwaysUntoldConfig instance = RailwaysUntoldConfig.getDefault();
        assertFalse(instance.ENABLE_VILLAGE_TARGETING);
        assertEquals(100, instance.VILLAGE_MIN_DISTANCE_FROM_SPAWN, "wrong kind: back to the default");
        // Only the bad entries are reset; the valid maximum of 48 stays beside the corrected
        // minimum.
        assertTrue(Files.readString(file).contains("min_curve_radius = 16"), "corrected file is rewritten");

        // An underground structure reaching the track's height is no longer avoided (only its box is read).
        StructurePiece shaft = new StructurePiece("mineshaft");
        // The piece's box spans y 30 to 45, so height 40 lies inside it; the false result comes
        // only from avoid_underground_structures = false.
        shaft.addBlock(new BlockPos(0, 30, 0), null);
        shaft.addBlock(new BlockPos(20, 45, 20), null);
        assertFalse(StructureDetector.isWithinStructureYLevel(new StructureStart(null, new ChunkPos(0, 0), List.of(shaft)), 40, 8, instance));

        // The changed ratio drives the slope rule: rise 3 at 0.3 needs 10 blocks plus the 2 flat ends.
        assertEquals(12, SlopeValidator.getMinimumDistance(3));
        // Twelve blocks meet the minimum exactly; eleven is one short.
        assertTrue(SlopeValidator.isValidSlope(12, 3));
        assertFalse(SlopeValidator.isValidSlope(11, 3));

        // The bare name villages matches with the minecraft namespace added, and the capitalised
        // Mineshafts entry matches in lower case.
        assertTrue(StructureAvoidanceFilter.isBlacklisted("minecraft:villages"));
        assertTrue(StructureAvoidanceFilter.isBlacklisted("minecraft:mineshafts"));
        assertFalse(StructureAvoidanceFilter.isBlacklisted("minecraft:strongholds"), "no longer listed");
    }

    /** A structure folder whose name a file holds cannot be made; the settings read stay. */
    @Test
    void customStructureSettingsStayWhenAFolderCannotBeMade() throws IOException {
        // The JSON settings file sits in the folder beside a plain file named events.
        Files.writeString(dir.resolve(RailwaysUntoldJsonConfig.FILE_NAME),
                "{\"customStationEnabled\": true, \"stationNbt\": \"small_station.nbt\"}");
        Files.writeString(dir.resolve("events"), "a file, not a folder");

        // Loading goes on past the folder it cannot create: the values are read and the stations
        // folder is still made.
        RailwaysUntoldJsonConfig.Values values = RailwaysUntoldJsonConfig.load(dir);
        assertTrue(values.customStationEnabled);
        assertEquals("small_station.nbt", values.stationNbt);
        assertTrue(Files.isDirectory(dir.resolve("stations")));
    }

    @Test
    void customStructureFilesAreReadByNameFromTheConfigFolder() throws IOException {
        // The stations folder comes from the config itself, not the temp folder, so the files are
        // deleted in finally to leave nothing for later tests.
        Path folder = Files.createDirectories(RailwaysUntoldJsonConfig.getStationsNbtDir());
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", 3465);
        try (OutputStream out = Files.newOutputStream(folder.resolve("small_station.nbt"))) {
            NbtIo.writeCompressed(tag, out);
        }
        // Not gzip data, so reading it as compressed NBT fails.
        Files.writeString(folder.resolve("broken.nbt"), "not gzip");
        try {
            // Station names resolve with or without the .nbt extension.
            assertTrue(CustomNbtLoader.stationNbtExists("small_station"));
            assertEquals(tag, CustomNbtLoader.loadStationNbt("small_station"));
            assertEquals(tag, CustomNbtLoader.loadStationNbt("small_station.nbt"));
            // A corrupt or absent file yields null instead of an exception.
            assertNull(CustomNbtLoader.loadStationNbt("broken.nbt"));
            assertNull(CustomNbtLoader.loadStationNbt("missing"));
        } finally {
            Files.delete(folder.resolve("small_station.nbt"));
            Files.delete(folder.resolve("broken.nbt"));
        }
    }
}
