/*
 * Follows one safety zone from marking to deletion and its use in track generation. The Safety
 * Zoner is held and used on the client, with its two corners taken from block clicks, and a click
 * at the sky opens the save screen. The saved zone is read back from the level's saved data and
 * the client cache, and the vertex count of a rendered frame shows it is drawn. The avoidance
 * service then bends a straight track that would end inside the zone. Finally, rejoining resyncs
 * the cache, and the management screen hides and then deletes the zone on both sides.
 */
package com.prilevik.railwaysuntold.safetyzone;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.registry.ModItems;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneClientCache;
import com.prilevik.railwaysuntold.safetyzone.client.gui.SafetyZoneManagementScreen;
import com.prilevik.railwaysuntold.safetyzone.client.gui.SafetyZoneSaveScreen;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZone;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;
import com.prilevik.railwaysuntold.safetyzone.network.SaveSafetyZonePacket;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.constraint.AvoidanceConstraintService;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.event.events.common.PlayerEvent;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * A zone marked with the Safety Zoner and named on the save screen is stored for the level, synced to the
 * client cache, drawn while the zoner is held, managed from the list screen, and steered around by track
 * generation.
 */
class SafetyZoneFlowTest {

    /** The client stands on a block at (x, y, z), looks straight down and right-clicks with the held zoner. */
    private static BlockPos clickBlockAt(ModTestHost.Session s, int x, int y, int z) {
        // A stone block is placed first, so that looking straight down from the block above always
        // hits it.
        BlockPos block = new BlockPos(x, y, z);
        s.level.setBlock(block, Blocks.STONE.defaultBlockState(), Level.UPDATE_ALL);
        s.client.setPos(x + 0.5, y + 1, z + 0.5);
        // A pitch of 90 looks straight down, and the returned corner is the block above the one
        // clicked, as the assertions below expect.
        s.client.setRot(0, 90);
        rightClick(s);
        return block.above();
    }

    private static void rightClick(ModTestHost.Session s) {
        // The client post-tick event runs before each use, as it would in a game frame before the
        // item is used.
        ClientTickEvent.CLIENT_POST.invoker().tick(Minecraft.getInstance());
        ItemStack zoner = s.client.getMainHandItem();
        zoner.getItem().use(s.clientLevel, s.client, InteractionHand.MAIN_HAND);
    }

    /**
     * Fires the after-translucent world render event with a context that supplies only a pose
     * stack and a camera, then flushes the buffers and returns their vertex count. The count is
     * used only to compare frames.
     */
    private static int renderFrame() {
        PoseStack pose = new PoseStack();
        Camera camera = new Camera();
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(new WorldRenderContext() {
            @Override public PoseStack matrixStack() { return pose; }
            @Override public Camera camera() { return camera; }
        });
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        buffers.endBatch();
        return buffers.getVerticesDrawn();
    }

    @Test
    void markedZoneIsSavedSyncedDrawnManagedAndAvoided() {
        try (ModTestHost.Session s = ModTestHost.start(5L, null, 0.5, 100, 0.5)) {
            s.hold(new ItemStack(ModItems.SAFETY_ZONER.get()));
            BlockPos first = clickBlockAt(s, 40, 119, -10);
            BlockPos second = clickBlockAt(s, 70, 129, 10);
            // A pitch of -90 looks straight up, so no block is hit and the click counts as a click
            // at the sky.
            s.client.setRot(0, -90);
            // The vertex count is measured before the zone is saved, so a larger count later comes
            // from the saved zone.
            int before = renderFrame();
            rightClick(s);
            assertInstanceOf(SafetyZoneSaveScreen.class, s.screen(), "a click at the sky with both corners set");
            s.type("gui.railwaysuntold.safety_zone.name_label", "Depot");
            s.click("gui.railwaysuntold.safety_zone.save");

            List<SafetyZone> zones = SafetyZoneSavedData.get(s.level).getAllZones();
            assertEquals(1, zones.size());
            SafetyZone zone = zones.get(0);
            assertEquals("Depot", zone.getName());
            // The clicks at (40,119,-10) and (70,129,10) give the corners (40,120,-10) and
            // (70,130,10).
            assertEquals(new BlockPos(40, 120, -10), zone.getMinCorner(), "the corner is the block above the one clicked");
            assertEquals(new BlockPos(70, 130, 10), zone.getMaxCorner());
            assertTrue(s.messages().contains("gui.railwaysuntold.safety_zone.saved"));
            assertEquals(List.of(zone.getZoneId()),
                    SafetyZoneClientCache.getZones().stream().map(SafetyZoneClientCache.CachedZone::zoneId).toList());
            assertTrue(renderFrame() > before, "the zone is drawn while the zoner is held");

            // Track generation: a straight run ending inside the zone becomes a curve around it.
            BlockPos start = new BlockPos(10, zone.getMinCorner().getY(), 0);
            // The chunks from x -2 to 8 and z -6 to 6 cover block x -32 to 143 and block z -96 to
            // 111, so the straight run and any curve around the zone lie in loaded chunks.
            for (int cx = -2; cx <= 8; cx++) {
                for (int cz = -6; cz <= 6; cz++) s.level.getChunk(cx, cz);
            }
            assertSame(zone, SafetyZoneSavedData.get(s.level).getZoneAt(start.relative(Direction.EAST, 40)));
            assertTrue(SafetyZoneSavedData.get(s.level).isPositionInSafetyZone(start.relative(Direction.EAST, 40)));
            PlacementDecision avoided = AvoidanceConstraintService.apply(
                    new TrackExpansionHead(UUID.randomUUID(), 1, start, Direction.EAST),
                    PlacementDecision.straight(start, 40), start, Direction.EAST, null, s.level);
            assertEquals(PlacementDecision.Type.CURVE, avoided.getType());

            // A zone of one corner twice is refused.
            ModNetworking.sendSaveSafetyZoneToServer(new SaveSafetyZonePacket("dot", first, first));
            assertTrue(s.messages().contains("gui.railwaysuntold.safety_zone.invalid_zone"));
            assertEquals(1, SafetyZoneSavedData.get(s.level).getAllZones().size());

            // Joining again syncs the zones; leaving clears the client's copy.
            ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(s.client);
            assertTrue(SafetyZoneClientCache.getZones().isEmpty());
            PlayerEvent.PLAYER_JOIN.invoker().join(s.player);
            assertEquals(1, SafetyZoneClientCache.getZones().size());

            // Alt + right-click opens the list: hide the zone, then delete it.
            ClientRawInputEvent.KEY_PRESSED.invoker().keyPressed(Minecraft.getInstance(), GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_PRESS, 0);
            rightClick(s);
            ClientRawInputEvent.KEY_PRESSED.invoker().keyPressed(Minecraft.getInstance(), GLFW.GLFW_KEY_LEFT_ALT, 0, GLFW.GLFW_RELEASE, 0);
            assertInstanceOf(SafetyZoneManagementScreen.class, s.screen());
            // The first button hides the zone, and the change shows both in the saved data and in
            // the client cache.
            s.click("◉");
            assertFalse(SafetyZoneSavedData.get(s.level).getAllZones().get(0).isVisible());
            assertFalse(SafetyZoneClientCache.getZones().get(0).visible());
            s.screen().tick();
            s.click("✖");
            assertTrue(SafetyZoneSavedData.get(s.level).getAllZones().isEmpty());
            assertTrue(SafetyZoneClientCache.getZones().isEmpty());
        }
    }
}
