// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the server), where. Holds only what Railways Untold calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    @Nullable
    private final ServerPlayer player;
    private final Vec3 position;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, @Nullable ServerPlayer player, Vec3 position) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.position = position;
    }

    /** The player as a command source, at the player's position. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.serverLevel().getServer(), player.serverLevel(), player, player.position());
    }

    public Vec3 getPosition() { return position; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Tells the source (a player gets it as a system message). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (player != null) player.sendSystemMessage(message.get());
    }

}
