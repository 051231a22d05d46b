package com.prilevik.railwaysuntold;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.prilevik.railwaysuntold.platform.fabric.FabricEntrypoint;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.networking.NetworkManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The host's part for tests of the mod's own paths: loads the mod once as Fabric does (its main
 * entrypoint, with the game folder in a temporary directory), then starts a server with the mod's
 * data and joins one player whose client runs in this process, as single player does.
 */
public final class ModTestHost {
    /**
     * Set once per JVM; later calls reuse the same folder.
     */
    private static Path gameDir;

    private ModTestHost() {}

    /** Runs the mod's Fabric entrypoint once per JVM (unless something else already loaded the mod). */
    public static synchronized Path init() {
        // Repeated calls return here, so the entrypoint runs at most once.
        if (gameDir != null) return gameDir;
        try {
            gameDir = Files.createTempDirectory("railwaysuntold-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // If cruise_control is already registered, the mod's registrations are in place and the
        // entrypoint is skipped.
        if (!BuiltInRegistries.BLOCK.containsKey(RailwaysUntold.id("cruise_control"))) {
            // Set before the entrypoint runs so it takes the temporary folder as the game folder.
            System.setProperty("fabric.gameDir", gameDir.toString());
            new FabricEntrypoint().onInitialize();
        }
        return gameDir;
    }

    /** Starts a server (world kept in memory when worldFolder is null) and joins a player at x, y, z. */
    public static Session start(long seed, Path worldFolder, double x, double y, double z) {
        init();
        MinecraftServer server = new MinecraftServer(seed, worldFolder);
        // The mod's own resource root is the only data pack.
        MultiPackResourceManager data = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modRoot()));
        server.setResourceManager(data);
        // join waits for the reload listeners to finish before commands and server events see the
        // data.
        ResourceManagerHelper.get(PackType.SERVER_DATA).reload(data).join();
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // INTEGRATED selects the command set of a single player world.
        CommandRegistrationCallback.EVENT.invoker().register(commands,
                new CommandBuildContext(server.registryAccess()), Commands.CommandSelection.INTEGRATED);
        // Starting and started fire in the same order as a real server start, and both fire before
        // the player joins.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return new Session(server, commands, x, y, z);
    }

    private static Path modRoot() {
        try {
            // fabric.mod.json sits at the resources root, so its parent folder is the pack root.
            return Path.of(ModTestHost.class.getResource("/fabric.mod.json").toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A running server with one joined player and that player's client. */
    public static final class Session implements AutoCloseable {
        public final MinecraftServer server;
        public final ServerLevel level;
        public final ServerPlayer player;
        public final ClientLevel clientLevel;
        public final LocalPlayer client;
        private final CommandDispatcher<CommandSourceStack> commands;

        Session(MinecraftServer server, CommandDispatcher<CommandSourceStack> commands, double x, double y, double z) {
            this.server = server;
            this.commands = commands;
            this.level = server.overworld();
            // The server player is placed before the client side exists. The client then copies
            // its UUID so both sides name the same player.
            this.player = new ServerPlayer(level);
            player.setPos(x, y, z);
            server.getPlayerList().placeNewPlayer(player);
            this.clientLevel = new ClientLevel(level);
            this.client = new LocalPlayer(clientLevel);
            client.setUUID(player.getUUID());
            client.setPos(x, y, z);
            // Set before connecting and before the join event, so both run with this player and
            // level as the current client ones.
            Minecraft.getInstance().player = client;
            Minecraft.getInstance().level = clientLevel;
            NetworkManager.connect(player, client);
            PlayerEvent.PLAYER_JOIN.invoker().join(player);
        }

        public void tick(int ticks) {
            // Each step runs a whole server tick, including its end-of-tick handlers.
            for (int i = 0; i < ticks; i++) server.tickServer();
        }

        /** The player holds the stack in the main hand; the client gets its copy, as inventory sync does. */
        public ItemStack hold(ItemStack stack) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            syncHand();
            return stack;
        }

        /** Inventory sync: the client's main-hand stack becomes a copy of the server's. */
        public ItemStack syncHand() {
            // The client gets a copy, so changes to the client's stack do not reach the server's.
            ItemStack copy = player.getMainHandItem().copy();
            client.setItemInHand(InteractionHand.MAIN_HAND, copy);
            return copy;
        }

        /** Runs a command typed by the player. */
        public int command(String command) throws CommandSyntaxException {
            return commands.execute(command, CommandSourceStack.of(player));
        }

        public Screen screen() {
            return Minecraft.getInstance().screen;
        }

        /** The open screen's widget whose message has this translation key. */
        public <T extends AbstractWidget> T widget(Class<T> type, String key) {
            for (AbstractWidget widget : screen().children()) {
                // The first match in the screen's child order wins.
                if (type.isInstance(widget) && key(widget.getMessage()).equals(key)) return type.cast(widget);
            }
            throw new AssertionError("No " + type.getSimpleName() + " " + key + " on " + screen());
        }

        /** Clicks the middle of the open screen's button with this key; false when the click did nothing. */
        public boolean click(String key) {
            Button button = widget(Button.class, key);
            // Button 0 is the left button. Aiming at the middle keeps the click inside the widget.
            return screen().mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
        }

        /** Focuses the edit box with this key, clears it and types the text. */
        public void type(String key, String text) {
            EditBox box = widget(EditBox.class, key);
            screen().setFocused(box);
            // Clearing first makes the typed text replace the old value. Each character then goes
            // through the screen, so focus handling applies as it does with real keys.
            box.setValue("");
            for (char c : text.toCharArray()) screen().charTyped(c, 0);
        }

        /** Translation keys of the messages shown to the player and sent to them, in order. */
        public List<String> messages() {
            // Shown messages come first, then received ones; the two lists are not interleaved.
            return java.util.stream.Stream.concat(player.getShownMessages().stream(), player.getReceivedMessages().stream())
                    .map(Session::key).toList();
        }

        @Override
        public void close() {
            // Client state is cleared before the server stops, the reverse of the join order.
            Minecraft.getInstance().setScreen(null);
            Minecraft.getInstance().player = null;
            Minecraft.getInstance().level = null;
            NetworkManager.disconnect();
            server.stopServer();
        }

        static String key(Component component) {
            // Plain components give their translation key; any other component falls back to its
            // displayed text.
            return component instanceof Component.Plain plain ? plain.key() : component.getString();
        }
    }
}
