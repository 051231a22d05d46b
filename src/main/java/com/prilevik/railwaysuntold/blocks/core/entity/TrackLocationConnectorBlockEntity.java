package com.prilevik.railwaysuntold.blocks.core.entity;

import com.prilevik.railwaysuntold.blocks.gui.TrackLocationConnectorMenu;
import com.prilevik.railwaysuntold.registry.ModBlockEntities;

import dev.architectury.registry.menu.ExtendedMenuProvider;

import javax.annotation.Nullable;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

public class TrackLocationConnectorBlockEntity extends class_2586 implements ExtendedMenuProvider {

    public TrackLocationConnectorBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.TRACK_LOCATION_CONNECTOR.get(), pos, state);
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("block.railwaysuntold.track_location_connector");
    }

    @Nullable
    @Override
    public class_1703 createMenu(int containerId, class_1661 playerInventory, class_1657 player) {
        return new TrackLocationConnectorMenu(containerId, playerInventory, this.field_11867);
    }

    @Override
    public void saveExtraData(class_2540 buf) {
        buf.method_10807(this.field_11867);
    }
}
