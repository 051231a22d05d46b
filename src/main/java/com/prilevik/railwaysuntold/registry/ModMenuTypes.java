/*
 * Registers the menu types of two blocks' screens through a deferred register.
 * MenuRegistry.ofExtended makes each one a type whose client-side constructor receives a buffer
 * along with the window id and the player inventory.
 */
package com.prilevik.railwaysuntold.registry;

import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;
import com.prilevik.railwaysuntold.blocks.gui.TrackLocationConnectorMenu;

import dev.architectury.registry.menu.MenuRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;

/** The two menus; their client sides are built from the extra data the server writes. */
public final class ModMenuTypes {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(RailwaysUntold.MOD_ID, Registries.MENU);

    /**
     * The server must write exactly what this constructor reads from the buffer, in the same
     * order.
     */
    public static final RegistrySupplier<MenuType<CruiseControlMenu>> CRUISE_CONTROL =
            MENUS.register("cruise_control", () -> MenuRegistry.ofExtended(CruiseControlMenu::new));
    public static final RegistrySupplier<MenuType<TrackLocationConnectorMenu>> TRACK_LOCATION_CONNECTOR =
            MENUS.register("track_location_connector", () -> MenuRegistry.ofExtended(TrackLocationConnectorMenu::new));

    private ModMenuTypes() {}

    /**
     * Call this during mod setup, before any of these menus is opened.
     */
    public static void register() {
        MENUS.register();
    }
}
