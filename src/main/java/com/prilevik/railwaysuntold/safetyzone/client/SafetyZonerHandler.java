package com.prilevik.railwaysuntold.safetyzone.client;

import com.prilevik.railwaysuntold.registry.ModItems;
import com.prilevik.railwaysuntold.safetyzone.client.gui.SafetyZoneManagementScreen;
import com.prilevik.railwaysuntold.safetyzone.client.gui.SafetyZoneSaveScreen;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side handler for the safety zoner tool.
 * Simple two-click selection of a box region.
 */
public class SafetyZonerHandler {

    /**
     * One instance is shared by tick, input, rendering and quit cleanup. Selection state lasts
     * until discard().
     */
    private static final SafetyZonerHandler INSTANCE = new SafetyZonerHandler();

    /**
     * Clicked corners. secondPos is set only while firstPos is set, and discard() clears both.
     */
    @Nullable
    private BlockPos firstPos = null;
    @Nullable
    private BlockPos secondPos = null;
    /**
     * The block targeted this tick, recomputed every tick. It is null when nothing is hit or the
     * tool is inactive.
     */
    @Nullable
    private BlockPos selectedPos = null;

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
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        // Don't process when any screen is open (including our custom ones)
        if (mc.screen != null) return false;
        ItemStack stack = mc.player.getMainHandItem();
        // Identity check against the registered item instance.
        return stack.getItem() == ModItems.SAFETY_ZONER.get();
    }

    /**
     * Tick the handler - performs block raycast each client tick.
     * Used for both selection and rendering preview.
     */
    public void tick() {
        if (!isActive()) {
            // Drop the target so a stale block is not used for a click or preview after switching
            // away.
            selectedPos = null;
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        // Block raycast
        Vec3 eyePos = player.getEyePosition(1.0F);
        Vec3 lookVec = player.getLookAngle();
        // The ray runs RAY_RANGE (75) blocks along the look direction.
        Vec3 endPos = eyePos.add(lookVec.scale(RAY_RANGE));

        // OUTLINE uses block outline shapes. Fluid.NONE lets the ray pass through fluids.
        HitResult result = player.level().clip(new ClipContext(
            eyePos, endPos,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            player
        ));

        if (result.getType() == HitResult.Type.BLOCK) {
            BlockHitResult blockHit = (BlockHitResult) result;
            BlockPos hitPos = blockHit.getBlockPos();
            BlockState blockState = player.level().getBlockState(hitPos);

            // If the hit block is replaceable (e.g. plants), don't offset - use the block we hit directly
            boolean replaceable = blockState.canBeReplaced();
            // Only top and bottom faces shift the position. Looking down at the top of a block at
            // y=64 selects y=65, while hitting a side selects the hit block itself.
            if (blockHit.getDirection().getAxis().isVertical() && !replaceable) {
                // Move to the neighbouring block on the hit face
                hitPos = hitPos.relative(blockHit.getDirection());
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

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return false;

        if (isAltDown) {
            openManagementScreen();
            return true;
        }

        // If sneaking, discard current selection
        if (player.isShiftKeyDown()) {
            discard();
            player.displayClientMessage(
                Component.translatable("gui.railwaysuntold.safety_zone.discarded"),
                true
            );
            return true;
        }

        // Already have both positions - open save screen
        if (secondPos != null) {
            // The save screen opens only when aiming at no block. A click on a block is consumed,
            // so it cannot change a finished selection.
            if (selectedPos == null) {
                openSaveScreen();
            }
            // If there is a targeted block, do nothing (protects completed selection)
            return true;
        }

        // Set first position
        if (firstPos == null) {
            if (selectedPos != null) {
                // A click with no target is still consumed but sets nothing.
                firstPos = selectedPos;
                player.displayClientMessage(
                    Component.translatable("gui.railwaysuntold.safety_zone.first_pos"),
                    true
                );
            }
            return true;
        }

        // Set second position (only if targeting a block)
        if (selectedPos != null) {
            secondPos = selectedPos;
            player.displayClientMessage(
                Component.translatable("gui.railwaysuntold.safety_zone.second_pos"),
                true
            );
        }

        return true;
    }

    /**
     * Discard the current selection.
     */
    public void discard() {
        // selectedPos is left alone because tick() recomputes it.
        firstPos = null;
        secondPos = null;
    }

    /**
     * Open the save screen when both positions are set.
     */
    private void openSaveScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (firstPos != null && secondPos != null) {
            // The screen gets discard as its callback, so the selection is cleared once saving or
            // cancelling finishes.
            mc.setScreen(new SafetyZoneSaveScreen(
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
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new SafetyZoneManagementScreen());
    }

    /**
     * Get the current selection bounding box for rendering.
     */
    @Nullable
    public AABB getCurrentSelectionBox() {
        // Corners may be given in any order, because AABB sorts min and max. expandTowards(1,1,1)
        // then adds one block on the max side so both corners are included. Example: (5,0,5) and
        // (2,0,2) give x and z from 2 to 6.
        if (secondPos != null && firstPos != null) {
            // Both positions set - show final box
            return new AABB(Vec3.atLowerCornerOf(firstPos), Vec3.atLowerCornerOf(secondPos))
                .expandTowards(1.0, 1.0, 1.0);
        } else if (firstPos != null) {
            // First pos set - show preview to target (if targeting)
            if (selectedPos != null) {
                return new AABB(Vec3.atLowerCornerOf(firstPos), Vec3.atLowerCornerOf(selectedPos))
                    .expandTowards(1.0, 1.0, 1.0);
            }
            // With no target, only the first corner's single block is shown.
            return new AABB(firstPos);
        } else if (selectedPos != null) {
            // Just hovering - show single block preview
            return new AABB(selectedPos);
        }
        // Returning null means the renderer draws no selection.
        return null;
    }

}
