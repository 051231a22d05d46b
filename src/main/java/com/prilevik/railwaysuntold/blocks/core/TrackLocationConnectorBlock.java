package com.prilevik.railwaysuntold.blocks.core;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.blocks.core.entity.TrackLocationConnectorBlockEntity;

import dev.architectury.registry.menu.MenuRegistry;

import javax.annotation.Nullable;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.slf4j.Logger;

public class TrackLocationConnectorBlock extends class_2237 {
    private static final Logger LOGGER = LogUtils.getLogger();

    public TrackLocationConnectorBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player,
                                  class_1268 hand, class_3965 hitResult) {
        if (level.method_8608()) {
            return class_1269.field_5812;
        }

        if (level.method_27983() != class_1937.field_25179) {
            if (player instanceof class_3222 serverPlayer) {
                serverPlayer.method_43496(
                    class_2561.method_43471("message.railwaysuntold.overworld_only"));
            }
            return class_1269.field_5814;
        }

        class_2586 blockEntity = level.method_8321(pos);
        if (blockEntity instanceof TrackLocationConnectorBlockEntity connectorEntity
                && player instanceof class_3222 serverPlayer) {
            MenuRegistry.openExtendedMenu(serverPlayer,
                    connectorEntity);

            LOGGER.info("[TRACK-CONNECTOR] Opened GUI for player {} at {}",
                player.method_5477().getString(), pos);
        }

        return class_1269.field_21466;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new TrackLocationConnectorBlockEntity(pos, state);
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }
}
