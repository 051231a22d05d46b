/*
 * Adds one command through Fabric's registration callback. /railwaysuntold target <pos> resolves
 * the position against the command source, so relative coordinates such as ~ ~ ~10 work. It stores
 * the position in TargetLocationData under the calling player's UUID and replies with the
 * coordinates.
 */
package com.prilevik.railwaysuntold.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /railwaysuntold target <pos>}: sets the position the player's Track Location Connector builds toward.
 */
public final class RailwaysUntoldCommands {
    private RailwaysUntoldCommands() {}

    public static void registerFabric() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("railwaysuntold")
                .then(Commands.literal("target")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> setTarget(context.getSource(),
                                        BlockPosArgument.getBlockPos(context, "pos"))))));
    }

    /**
     * getPlayerOrException throws when the source is not a player, such as the server console, so
     * only players can set a target. The return value 1 tells Brigadier the command succeeded
     * once.
     */
    private static int setTarget(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        TargetLocationData.setTarget(player.getUUID(), pos);
        // The false argument sends the reply only to the caller, without broadcasting it to
        // operators.
        source.sendSuccess(() -> Component.translatable("message.railwaysuntold.target_set",
                pos.getX(), pos.getY(), pos.getZ()), false);
        return 1;
    }
}
