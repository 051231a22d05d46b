package com.prilevik.railwaysuntold.safetyzone.item;

import com.prilevik.railwaysuntold.safetyzone.client.SafetyZonerInputEvents;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Safety Zoner item used to define safety zones.
 * Right-clicks on the client are passed to the client-side input handler.
 */
public class SafetyZonerItem extends class_1792 {

    public SafetyZonerItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        if (context.method_8045().method_8608()) {
            boolean handledByMixin = SafetyZonerInputEvents.handleRightClick();

            if (handledByMixin) {
                return class_1269.field_5812;
            }
        }

        return class_1269.field_5812;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (level.method_8608()) {
            boolean handledByMixin = SafetyZonerInputEvents.handleRightClick();

            if (handledByMixin) {
                return class_1271.method_22427(player.method_5998(hand));
            }
        }

        return class_1271.method_22427(player.method_5998(hand));
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltipComponents, class_1836 tooltipFlag) {
        super.method_7851(stack, level, tooltipComponents, tooltipFlag);
        tooltipComponents.add(class_2561.method_43471("item.railwaysuntold.safety_zoner.tooltip"));
    }
}
