/*
 * Checks the safety zone data from three sides. First, a single zone must normalise its corners
 * and count its edge blocks as inside. Second, zones added, toggled and removed in saved data must
 * come back the same after a save to a temporary directory and a reload into a new level at that
 * path. Third, zones must travel from saved data through the sync packet's encode and decode into
 * the static client cache. The save call must come before the second level is built, because the
 * reload reads only what was written to disk.
 */
package com.prilevik.railwaysuntold.safetyzone.data;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneClientCache;
import com.prilevik.railwaysuntold.safetyzone.network.SyncSafetyZonesPacket;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafetyZoneSavedDataTest {

    @Test
    void zoneNormalisesCornersAndContainsItsEdges() {
        // Corners are given max-first on x and y but min-first on z, so each axis must be
        // normalised on its own: the minimum becomes (0,60,-5) and the maximum (10,80,5).
        SafetyZone zone = new SafetyZone(UUID.randomUUID(), "yard", new BlockPos(10, 80, -5), new BlockPos(0, 60, 5), true);
        assertEquals(new BlockPos(0, 60, -5), zone.getMinCorner());
        assertEquals(new BlockPos(10, 80, 5), zone.getMaxCorner());
        // Containment is inclusive on both corners. (10,60,-5) sits on the max x and the min y and
        // z and counts as inside, while one block past on x (11) or below on y (59) is outside.
        assertTrue(SafetyZone.containsPosition(new BlockPos(10, 60, -5), zone.getMinCorner(), zone.getMaxCorner()));
        assertFalse(SafetyZone.containsPosition(new BlockPos(11, 70, 0), zone.getMinCorner(), zone.getMaxCorner()));
        assertFalse(SafetyZone.containsPosition(new BlockPos(5, 59, 0), zone.getMinCorner(), zone.getMaxCorner()));
    }

    @Test
    void zonesSurviveASaveAndReload(@TempDir Path dir) {
        ServerLevel level = new ServerLevel(dir);
        SafetyZoneSavedData data = SafetyZoneSavedData.get(level);
        UUID kept = data.addZone("station", new BlockPos(0, 0, 0), new BlockPos(4, 4, 4));
        UUID removed = data.addZone("farm", new BlockPos(9, 9, 9), new BlockPos(12, 12, 12));
        // A new zone starts visible, so the first toggle returns FALSE, which is the new state.
        assertEquals(Boolean.FALSE, data.toggleZoneVisibility(kept));
        assertTrue(data.removeZone(removed));
        // Removing the same id a second time returns false, so removal reports whether a zone was
        // there. Toggling an id that is gone returns null rather than a boolean.
        assertFalse(data.removeZone(removed));
        assertNull(data.toggleZoneVisibility(removed));
        level.getDataStorage().save();

        List<SafetyZone> reloaded = SafetyZoneSavedData.get(new ServerLevel(dir)).getAllZones();
        assertEquals(1, reloaded.size());
        SafetyZone zone = reloaded.get(0);
        assertEquals(kept, zone.getZoneId());
        assertEquals("station", zone.getName());
        assertEquals(new BlockPos(4, 4, 4), zone.getMaxCorner());
        assertFalse(zone.isVisible());
    }

    @Test
    void syncPacketCarriesZonesToTheClientCache() {
        // A null path gives a level that is never saved; only the in-memory data is needed to
        // build the packet.
        ServerLevel level = new ServerLevel((Path) null);
        // The z corners are given reversed (7 then 1), so the cached corners show the zone arrives
        // normalised: min (-3,64,1), max (3,70,7).
        SafetyZoneSavedData.get(level).addZone("depot", new BlockPos(-3, 64, 7), new BlockPos(3, 70, 1));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SyncSafetyZonesPacket.encode(SyncSafetyZonesPacket.fromSavedData(level), buf);
        // The cache is static and shared between tests, so the version is read first. The final
        // check then proves that one update raises it by exactly one, whatever earlier tests did.
        int before = SafetyZoneClientCache.getVersion();
        SafetyZoneClientCache.updateFromPacket(SyncSafetyZonesPacket.decode(buf).getZones());

        List<SafetyZoneClientCache.CachedZone> cached = SafetyZoneClientCache.getZones();
        assertEquals(1, cached.size());
        assertEquals("depot", cached.get(0).name());
        assertEquals(new BlockPos(-3, 64, 1), cached.get(0).minCorner());
        assertEquals(new BlockPos(3, 70, 7), cached.get(0).maxCorner());
        assertTrue(cached.get(0).visible());
        assertEquals(before + 1, SafetyZoneClientCache.getVersion());
    }
}
