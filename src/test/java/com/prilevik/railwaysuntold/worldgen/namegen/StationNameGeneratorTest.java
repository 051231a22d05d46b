/*
 * Tests that the station name generator for a level never repeats a name even when it is given the
 * same seeded random each time. It also checks that the used names survive a save and reload from
 * the same directory, while a level with no directory keeps its own separate record.
 */
package com.prilevik.railwaysuntold.worldgen.namegen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationNameGeneratorTest {

    @Test
    void namesAreUniquePerLevelAndStayTakenAfterSaveAndLoad(@TempDir Path dir) {
        ServerLevel level = new ServerLevel(dir);
        BlockPos pos = new BlockPos(100, 64, -200);
        Set<String> names = new HashSet<>();
        // Asks for 40 names, each with a fresh random seeded from pos.asLong().
        for (int i = 0; i < 40; i++) {
            // The same seed every time: only the used-name record keeps names apart.
            String name = StationNameGenerator.get(level).generateName(level, pos, RandomSource.create(pos.asLong()));
            assertFalse(name.isBlank());
            assertTrue(names.add(name), "name given twice: " + name);
        }
        // Saving writes the name record into dir, and the restarted level with the same dir reads
        // it back.
        level.getDataStorage().save();

        ServerLevel restarted = new ServerLevel(dir);
        StationNameGenerator reloaded = StationNameGenerator.get(restarted);
        for (int i = 0; i < 10; i++) {
            String name = reloaded.generateName(restarted, pos, RandomSource.create(pos.asLong()));
            assertTrue(names.add(name), "name from before the restart given again: " + name);
        }

        // A level with no directory starts with an empty record, so its first name repeats one
        // already given to the first level.
        ServerLevel otherLevel = new ServerLevel(null);
        String first = StationNameGenerator.get(otherLevel).generateName(otherLevel, pos, RandomSource.create(pos.asLong()));
        assertTrue(names.contains(first), "another level keeps its own name record");
    }
}
