/*
 * Item whose right-click, on a block or in the air, hands the click to the client-side input
 * handler and then reports success. On the server it reports success without doing anything else.
 * Either way, the handler's result only chooses between two identical success returns. Its tooltip
 * adds one translated line below the default text.
 */
package com.prilevik.railwaysuntold.safetyzone.item;

import com.prilevik.railwaysuntold.safetyzone.client.SafetyZonerInputEvents;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Safety Zoner item used to define safety zones.
 * Right-clicks on the client are passed to the client-side input handler.
 */
public class SafetyZonerItem extends Item {

    public SafetyZonerItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Clicks on a block arrive here rather than in use; the isClientSide check keeps the
     * client-only handler from running on the server.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) {
            boolean handled = SafetyZonerInputEvents.handleRightClick();

            if (handled) {
                return InteractionResult.SUCCESS;
            }
        }

        // SUCCESS on both sides, whether or not the handler took the click, so the click always
        // counts as used.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            boolean handled = SafetyZonerInputEvents.handleRightClick();

            if (handled) {
                return InteractionResultHolder.success(player.getItemInHand(hand));
            }
        }

        return InteractionResultHolder.success(player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, level, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.translatable("item.railwaysuntold.safety_zoner.tooltip"));
    }
}
