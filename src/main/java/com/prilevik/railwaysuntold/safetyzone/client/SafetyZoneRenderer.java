package com.prilevik.railwaysuntold.safetyzone.client;

import com.prilevik.railwaysuntold.registry.ModItems;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;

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
    private static final float FACE_ALPHA = 0.25f;

    /**
     * Render all safety zones and current selection.
     * Draws nothing unless the safety zoner is held.
     */
    public static void renderZones(class_4587 poseStack, class_243 camera) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Only render when holding safety zoner
        if (!mc.field_1724.method_6047().method_31574(ModItems.SAFETY_ZONER.get())) {
            return;
        }

        class_4597.class_4598 bufferSource = mc.method_22940().method_23000();

        poseStack.method_22903();
        poseStack.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);

        // Render all existing safety zones (yellow)
        for (SafetyZoneClientCache.CachedZone zone : SafetyZoneClientCache.getZones()) {
            if (zone.visible()) {
                class_2338 offsetMax = zone.maxCorner().method_10069(1, 1, 1);
                class_238 aabb = new class_238(
                    zone.minCorner().method_10263(), zone.minCorner().method_10264(), zone.minCorner().method_10260(),
                    offsetMax.method_10263(), offsetMax.method_10264(), offsetMax.method_10260()
                );
                renderZoneBox(poseStack, bufferSource, aabb, YELLOW_R, YELLOW_G, YELLOW_B);
            }
        }

        // Render current selection preview (pale yellow)
        SafetyZonerHandler handler = SafetyZonerHandler.getInstance();
        class_238 selectionBox = handler.getCurrentSelectionBox();
        if (selectionBox != null) {
            renderZoneBox(poseStack, bufferSource, selectionBox, YELLOW_R, YELLOW_G, 0.2f);
        }

        poseStack.method_22909();
        bufferSource.method_22994(class_1921.method_23594());
    }

    private static void renderZoneBox(class_4587 poseStack, class_4597 bufferSource, class_238 aabb,
                                       float r, float g, float b) {
        class_4588 lineConsumer = bufferSource.getBuffer(class_1921.method_23594());

        // Render wireframe outline
        class_761.method_22982(poseStack, lineConsumer, aabb, r, g, b, OUTLINE_ALPHA);

        // Render filled faces with transparency
        renderFilledFaces(poseStack, bufferSource, aabb, r, g, b, FACE_ALPHA);
    }


    private static void renderFilledFaces(class_4587 poseStack, class_4597 bufferSource, class_238 aabb,
                                           float r, float g, float b, float a) {
        class_4588 consumer = bufferSource.getBuffer(class_1921.method_49042());
        Matrix4f matrix = poseStack.method_23760().method_23761();

        float minX = (float) aabb.field_1323;
        float minY = (float) aabb.field_1322;
        float minZ = (float) aabb.field_1321;
        float maxX = (float) aabb.field_1320;
        float maxY = (float) aabb.field_1325;
        float maxZ = (float) aabb.field_1324;

        // Bottom face (Y min)
        consumer.method_22918(matrix, minX, minY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, minY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, minY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, minY, maxZ).method_22915(r, g, b, a).method_1344();

        // Top face (Y max)
        consumer.method_22918(matrix, minX, maxY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, maxY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, maxY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, maxY, minZ).method_22915(r, g, b, a).method_1344();

        // North face (Z min)
        consumer.method_22918(matrix, minX, minY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, maxY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, maxY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, minY, minZ).method_22915(r, g, b, a).method_1344();

        // South face (Z max)
        consumer.method_22918(matrix, maxX, minY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, maxY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, maxY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, minY, maxZ).method_22915(r, g, b, a).method_1344();

        // West face (X min)
        consumer.method_22918(matrix, minX, minY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, maxY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, maxY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, minX, minY, minZ).method_22915(r, g, b, a).method_1344();

        // East face (X max)
        consumer.method_22918(matrix, maxX, minY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, maxY, minZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, maxY, maxZ).method_22915(r, g, b, a).method_1344();
        consumer.method_22918(matrix, maxX, minY, maxZ).method_22915(r, g, b, a).method_1344();
    }

}
