/*
 * Checks that a world's pinned track backend id is written by a save to the temporary directory
 * and read by a new level at the same path. It also checks that pin marks the data dirty only when
 * the id actually changes.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackBackendSavedDataTest {

    @Test
    void pinnedBackendIsKeptAcrossARestartAndCanBeRepinned(@TempDir Path dir) {
        ServerLevel level = new ServerLevel(dir);
        // A world that was never pinned reports null.
        assertNull(TrackBackendSavedData.get(level).pinnedBackendId());
        TrackBackendSavedData.get(level).pin("create");
        level.getDataStorage().save();

        ServerLevel restarted = new ServerLevel(dir);
        TrackBackendSavedData data = TrackBackendSavedData.get(restarted);
        assertEquals("create", data.pinnedBackendId());
        data.pin("create");
        assertFalse(data.isDirty(), "pinning the same backend again changes nothing");
        data.pin("immersiverailroading");
        assertTrue(data.isDirty());
        restarted.getDataStorage().save();
        // The second save is needed for the new id to reach the third level built on the same
        // directory.
        assertEquals("immersiverailroading", TrackBackendSavedData.get(new ServerLevel(dir)).pinnedBackendId());
    }
}
