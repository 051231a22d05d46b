package com.prilevik.railwaysuntold.blocks.core;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;

import dev.architectury.registry.menu.MenuRegistry;

import javax.annotation.Nullable;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_747;

public class CruiseControlBlock extends ControlsBlock implements class_2343 {

    public CruiseControlBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    private void openCruiseGui(class_1937 level, class_2338 pos, class_1657 player) {
        if (player instanceof class_3222 serverPlayer) {
            class_2586 be = level.method_8321(pos);
            float speed = 0;
            boolean manual = false;
            if (be instanceof CruiseControlBlockEntity cruiseEntity) {
                speed = cruiseEntity.getConfiguredSpeed();
                manual = cruiseEntity.isManualMode();
            }
            final float currentSpeed = speed;
            final boolean manualMode = manual;
            MenuRegistry.openExtendedMenu(serverPlayer,
                    new class_747(
                            (id, inv, menuPlayer) -> new CruiseControlMenu(id, inv, pos, currentSpeed, -1, manualMode),
                            class_2561.method_43471("block.railwaysuntold.cruise_control")
                    ),
                    buf -> {
                        buf.method_10807(pos);
                        buf.writeFloat(currentSpeed);
                        buf.writeInt(-1);
                        buf.writeBoolean(manualMode);
                        buf.writeBoolean(false); // hasTrainContext
                        buf.writeBoolean(false); // stopWhenOffTrain (no train context in GUI)
                    });
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hitResult) {
        class_1799 heldStack = player.method_5998(hand);

        if (!player.method_5715() && heldStack.method_7909() instanceof CruiseControlRemoteItem) {
            if (!level.method_8608()) {
                CruiseControlRemoteItem.linkToWorld(heldStack, pos, level);
                player.method_7353(
                        class_2561.method_43471("message.railwaysuntold.cruise_control_remote.linked"), true);
            }
            return class_1269.method_29236(level.method_8608());
        }

        if (player.method_5715()) {
            if (!level.method_8608()) {
                openCruiseGui(level, pos, player);
            }
            return class_1269.method_29236(level.method_8608());
        }

        return super.method_9534(state, level, pos, player, hand, hitResult);
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new CruiseControlBlockEntity(pos, state);
    }
}
