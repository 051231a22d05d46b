/*
 * Draws every visible cached safety zone, plus the tool's current selection preview, as
 * world-space boxes, but only while the local player holds the safety zoner in the main hand. The
 * caller passes the active pose stack and the camera position. The stack is shifted by the
 * negative camera position so block coordinates can be used directly. Each box is drawn twice: an
 * opaque line outline, then six translucent quads over the same bounds.
 */
package com.prilevik.railwaysuntold.safetyzone.client;

import com.prilevik.railwaysuntold.registry.ModItems;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;

/**
 * Client-side rendering for safety zone wireframes.
 * Renders zones as outlined/filled wireframe boxes when the safety zoner is held in the main hand.
 */
public class SafetyZoneRenderer {

    // Yellow color for wireframe
    private static final float YELLOW_R = 1.0f;
    private static final float YELLOW_G = 1.0f;
    private static final float YELLOW_B = 0.0f;

    // Alpha values
    private static final float OUTLINE_ALPHA = 1.0f;
    /**
     * Faces are drawn at a quarter opacity so the outline and the world behind stay visible
     * through the fill.
     */
    private static final float FACE_ALPHA = 0.25f;

    /**
     * Render all safety zones and current selection.
     * Draws nothing unless the safety zoner is held.
     */
    public static void renderZones(PoseStack poseStack, Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        // With no local player there is no held item to check, so nothing is drawn.
        if (mc.player == null) return;

        // Only render when holding safety zoner
        if (!mc.player.getMainHandItem().is(ModItems.SAFETY_ZONER.get())) {
            return;
        }

        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        poseStack.pushPose();
        // Subtracting the camera position turns absolute world coordinates into camera-relative
        // ones; the matching popPose below restores the caller's stack.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        // Render all existing safety zones (yellow)
        for (SafetyZoneClientCache.CachedZone zone : SafetyZoneClientCache.getZones()) {
            if (zone.visible()) {
                // Zone corners are inclusive block positions, so the max corner is pushed one
                // block out to enclose the far blocks fully, e.g. min (0,64,0) and max (2,65,3)
                // give a box to (3,66,4), spanning 3×2×4 blocks.
                BlockPos offsetMax = zone.maxCorner().offset(1, 1, 1);
                AABB aabb = new AABB(
                    zone.minCorner().getX(), zone.minCorner().getY(), zone.minCorner().getZ(),
                    offsetMax.getX(), offsetMax.getY(), offsetMax.getZ()
                );
                renderZoneBox(poseStack, bufferSource, aabb, YELLOW_R, YELLOW_G, YELLOW_B);
            }
        }

        // Render current selection preview (pale yellow)
        SafetyZonerHandler handler = SafetyZonerHandler.getInstance();
        // The handler already returns a box sized in world units (single block, live preview, or
        // finished selection), or null when there is neither a hover target nor a first position.
        AABB selectionBox = handler.getCurrentSelectionBox();
        if (selectionBox != null) {
            // A blue of 0.2 instead of 0 lightens the yellow, telling the pending selection apart
            // from saved zones.
            renderZoneBox(poseStack, bufferSource, selectionBox, YELLOW_R, YELLOW_G, 0.2f);
        }

        poseStack.popPose();
        bufferSource.endBatch(RenderType.lines());
    }

    private static void renderZoneBox(PoseStack poseStack, MultiBufferSource bufferSource, AABB aabb,
                                       float r, float g, float b) {
        // The line buffer is fetched per box because the quad buffer fetched in renderFilledFaces
        // can switch the source's active buffer.
        VertexConsumer lineConsumer = bufferSource.getBuffer(RenderType.lines());

        // Render wireframe outline
        LevelRenderer.renderLineBox(poseStack, lineConsumer, aabb, r, g, b, OUTLINE_ALPHA);

        // Render filled faces with transparency
        renderFilledFaces(poseStack, bufferSource, aabb, r, g, b, FACE_ALPHA);
    }


    private static void renderFilledFaces(PoseStack poseStack, MultiBufferSource bufferSource, AABB aabb,
                                           float r, float g, float b, float a) {
        // The debug quad type takes four vertices per face; each block of four below lists corners
        // in order around the edge so they form a rectangle, not a bow-tie.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());
        // The top pose matrix carries the camera translation applied in renderZones, so raw world
        // bounds can be passed as vertices.
        Matrix4f matrix = poseStack.last().pose();

        // Vertex positions take floats, so the double bounds are narrowed once here instead of per
        // vertex.
        float minX = (float) aabb.minX;
        float minY = (float) aabb.minY;
        float minZ = (float) aabb.minZ;
        float maxX = (float) aabb.maxX;
        float maxY = (float) aabb.maxY;
        float maxZ = (float) aabb.maxZ;

        // Bottom face (Y min)
        consumer.vertex(matrix, minX, minY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, minY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, minY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, minY, maxZ).color(r, g, b, a).endVertex();

        // Top face (Y max)
        consumer.vertex(matrix, minX, maxY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, maxY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, maxY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, maxY, minZ).color(r, g, b, a).endVertex();

        // North face (Z min)
        consumer.vertex(matrix, minX, minY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, maxY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, maxY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, minY, minZ).color(r, g, b, a).endVertex();

        // South face (Z max)
        consumer.vertex(matrix, maxX, minY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, maxY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, maxY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, minY, maxZ).color(r, g, b, a).endVertex();

        // West face (X min)
        consumer.vertex(matrix, minX, minY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, maxY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, maxY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, minX, minY, minZ).color(r, g, b, a).endVertex();

        // East face (X max)
        consumer.vertex(matrix, maxX, minY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, maxY, minZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, maxY, maxZ).color(r, g, b, a).endVertex();
        consumer.vertex(matrix, maxX, minY, maxZ).color(r, g, b, a).endVertex();
    }

}
