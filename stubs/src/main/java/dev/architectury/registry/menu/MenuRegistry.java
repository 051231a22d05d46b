// Stand-in for Architectury's MenuRegistry. Holds only what Railways Untold calls.
package dev.architectury.registry.menu;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.logging.LogUtils;

import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.slf4j.Logger;

/**
 * Menus whose client side is built from extra data the server writes. Opening one creates the
 * server menu for the player; when that player's client runs in this process (see
 * {@link NetworkManager#connect}) the client side is built at once from the written bytes, as the
 * open-screen packet would: the menu type's factory makes the client menu and the screen factory
 * registered for the type makes the screen, which becomes the client's screen.
 */
public final class MenuRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<MenuType<?>, ScreenFactory<?, ?>> SCREEN_FACTORIES = new HashMap<>();

    private MenuRegistry() {}

    @FunctionalInterface
    public interface ExtendedMenuTypeFactory<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory, FriendlyByteBuf buf);
    }

    @FunctionalInterface
    public interface ScreenFactory<H extends AbstractContainerMenu, S extends Screen & MenuAccess<H>> {
        S create(H containerMenu, Inventory inventory, Component title);
    }

    /** A menu type whose client menus are made from the server's extra data. */
    public static <T extends AbstractContainerMenu> MenuType<T> ofExtended(ExtendedMenuTypeFactory<T> factory) {
        return new ExtendedMenuType<>(factory);
    }

    public static <H extends AbstractContainerMenu, S extends Screen & MenuAccess<H>> void registerScreenFactory(
            MenuType<? extends H> type, ScreenFactory<H, S> factory) {
        synchronized (SCREEN_FACTORIES) {
            SCREEN_FACTORIES.put(type, factory);
        }
    }

    public static void openExtendedMenu(ServerPlayer player, ExtendedMenuProvider provider) {
        openExtendedMenu(player, provider, provider::saveExtraData);
    }

    public static void openExtendedMenu(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> bufWriter) {
        OptionalInt containerId = player.openMenu(provider);
        if (containerId.isEmpty()) {
            return;
        }
        AbstractContainerMenu serverMenu = player.containerMenu;
        if (!(serverMenu.getType() instanceof ExtendedMenuType<?> type)) {
            throw new IllegalArgumentException("Menu " + serverMenu + " is not of an extended menu type");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        bufWriter.accept(buf);
        Player client = NetworkManager.clientPlayerOf(player);
        if (client != null) {
            openOnClient(client, type, containerId.getAsInt(), buf, provider.getDisplayName());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends AbstractContainerMenu> void openOnClient(Player client, ExtendedMenuType<T> type,
                                                                    int containerId, FriendlyByteBuf buf,
                                                                    Component title) {
        T clientMenu = type.factory.create(containerId, client.getInventory(), buf);
        ScreenFactory factory;
        synchronized (SCREEN_FACTORIES) {
            factory = SCREEN_FACTORIES.get(type);
        }
        if (factory == null) {
            LOGGER.warn("Failed to create screen for menu type: no screen factory registered");
            return;
        }
        Minecraft.getInstance().setScreen((Screen) factory.create(clientMenu, client.getInventory(), title));
    }

    private static final class ExtendedMenuType<T extends AbstractContainerMenu> extends MenuType<T> {
        private final ExtendedMenuTypeFactory<T> factory;

        ExtendedMenuType(ExtendedMenuTypeFactory<T> factory) {
            this.factory = factory;
        }
    }
}
