package com.prilevik.railwaysuntold.safetyzone.client;

import com.prilevik.railwaysuntold.registry.ModItems;
import com.prilevik.railwaysuntold.safetyzone.client.gui.SafetyZoneManagementScreen;
import com.prilevik.railwaysuntold.safetyzone.client.gui.SafetyZoneSaveScreen;

import javax.annotation.Nullable;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_746;

/**
 * Client-side handler for the safety zoner tool.
 * Simple two-click selection of a box region.
 */
public class SafetyZonerHandler {

    private static final SafetyZonerHandler INSTANCE = new SafetyZonerHandler();

    @Nullable
    private class_2338 firstPos = null;
    @Nullable
    private class_2338 secondPos = null;
    @Nullable
    private class_2338 selectedPos = null;

    // Maximum distance of the block raycast
    private static final int RAY_RANGE = 75;

    private SafetyZonerHandler() {
    }

    public static SafetyZonerHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Check if safety zoner is currently active (held in hand).
     */
    public boolean isActive() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        // Don't process when any screen is open (including our custom ones)
        if (mc.field_1755 != null) return false;
        class_1799 stack = mc.field_1724.method_6047();
        return stack.method_7909() == ModItems.SAFETY_ZONER.get();
    }

    /**
     * Tick the handler - performs block raycast each client tick.
     * Used for both selection and rendering preview.
     */
    public void tick() {
        if (!isActive()) {
            selectedPos = null;
            return;
        }

        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return;

        // Block raycast
        class_243 eyePos = player.method_5836(1.0F);
        class_243 lookVec = player.method_5720();
        class_243 endPos = eyePos.method_1019(lookVec.method_1021(RAY_RANGE));

        class_239 result = player.method_37908().method_17742(new class_3959(
            eyePos, endPos,
            class_3959.class_3960.field_17559,
            class_3959.class_242.field_1348,
            player
        ));

        if (result.method_17783() == class_239.class_240.field_1332) {
            class_3965 blockHit = (class_3965) result;
            class_2338 hitPos = blockHit.method_17777();
            class_2680 blockState = player.method_37908().method_8320(hitPos);

            // If the hit block is replaceable (e.g. plants), don't offset - use the block we hit directly
            boolean isAirOrPlant = blockState.method_45474();
            if (blockHit.method_17780().method_10166().method_10178() && !isAirOrPlant) {
                // Move to the neighbouring block on the hit face
                hitPos = hitPos.method_10093(blockHit.method_17780());
            }

            selectedPos = hitPos;
        } else {
            selectedPos = null;
        }
    }

    /**
     * Handle right-click to set positions.
     * Returns true if the event was handled (should be cancelled).
     */
    public boolean onRightClick(boolean isAltDown) {
        if (!isActive()) return false;

        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return false;

        if (isAltDown) {
            openManagementScreen();
            return true;
        }

        // If sneaking, discard current selection
        if (player.method_5715()) {
            discard();
            player.method_7353(
                class_2561.method_43471("gui.railwaysuntold.safety_zone.discarded"),
                true
            );
            return true;
        }

        // Already have both positions - open save screen
        if (secondPos != null) {
            if (selectedPos == null) {
                openSaveScreen();
            }
            // If there is a targeted block, do nothing (protects completed selection)
            return true;
        }

        // Set first position
        if (firstPos == null) {
            if (selectedPos != null) {
                firstPos = selectedPos;
                player.method_7353(
                    class_2561.method_43471("gui.railwaysuntold.safety_zone.first_pos"),
                    true
                );
            }
            return true;
        }

        // Set second position (only if targeting a block)
        if (selectedPos != null) {
            secondPos = selectedPos;
            player.method_7353(
                class_2561.method_43471("gui.railwaysuntold.safety_zone.second_pos"),
                true
            );
        }

        return true;
    }

    /**
     * Discard the current selection.
     */
    public void discard() {
        firstPos = null;
        secondPos = null;
    }

    /**
     * Open the save screen when both positions are set.
     */
    private void openSaveScreen() {
        class_310 mc = class_310.method_1551();
        if (firstPos != null && secondPos != null) {
            mc.method_1507(new SafetyZoneSaveScreen(
                firstPos,
                secondPos,
                this::discard  // Callback after save/cancel
            ));
        }
    }

    /**
     * Open the management screen.
     */
    public void openManagementScreen() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new SafetyZoneManagementScreen());
    }

    /**
     * Get the current selection bounding box for rendering.
     */
    @Nullable
    public class_238 getCurrentSelectionBox() {
        if (secondPos != null && firstPos != null) {
            // Both positions set - show final box
            return new class_238(class_243.method_24954(firstPos), class_243.method_24954(secondPos))
                .method_1012(1.0, 1.0, 1.0);
        } else if (firstPos != null) {
            // First pos set - show preview to target (if targeting)
            if (selectedPos != null) {
                return new class_238(class_243.method_24954(firstPos), class_243.method_24954(selectedPos))
                    .method_1012(1.0, 1.0, 1.0);
            }
            return new class_238(firstPos);
        } else if (selectedPos != null) {
            // Just hovering - show single block preview
            return new class_238(selectedPos);
        }
        return null;
    }

}
