/*
 * Registers five items through a deferred register whose suppliers run once register() has been
 * called and the item registry is being filled. Three of the items place the mod's blocks and
 * fetch them with ModBlocks' get(), so block registration has to be set up first.
 */
package com.prilevik.railwaysuntold.registry;

import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlItem;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.safetyzone.item.SafetyZonerItem;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/** The mod's items: the blocks' items, the Cruise Control item and remote, and the Safety Zoner. */
public final class ModItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(RailwaysUntold.MOD_ID, Registries.ITEM);

    /**
     * A plain block item: using it places the block it wraps.
     */
    public static final RegistrySupplier<BlockItem> TRACK_GENERATOR = ITEMS.register("track_generator",
            () -> new BlockItem(ModBlocks.TRACK_GENERATOR.get(), new Item.Properties()));
    public static final RegistrySupplier<BlockItem> TRACK_LOCATION_CONNECTOR = ITEMS.register("track_location_connector",
            () -> new BlockItem(ModBlocks.TRACK_LOCATION_CONNECTOR.get(), new Item.Properties()));
    /**
     * Takes its block as a block item does, but uses its own item class.
     */
    public static final RegistrySupplier<CruiseControlItem> CRUISE_CONTROL = ITEMS.register("cruise_control",
            () -> new CruiseControlItem(ModBlocks.CRUISE_CONTROL.get(), new Item.Properties()));
    /**
     * stacksTo(1) gives each remote a stack of its own, as it does for the Safety Zoner below.
     */
    public static final RegistrySupplier<CruiseControlRemoteItem> CRUISE_CONTROL_REMOTE = ITEMS.register(
            "cruise_control_remote", () -> new CruiseControlRemoteItem(new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<SafetyZonerItem> SAFETY_ZONER = ITEMS.register("safety_zoner",
            () -> new SafetyZonerItem(new Item.Properties().stacksTo(1)));

    private ModItems() {}

    /**
     * Call this once at setup; item ids follow the names given above, under MOD_ID.
     */
    public static void register() {
        ITEMS.register();
    }
}
