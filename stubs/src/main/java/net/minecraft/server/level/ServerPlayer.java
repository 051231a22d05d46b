// Stand-in for Minecraft's ServerPlayer. Holds only what Railways Untold calls.
package net.minecraft.server.level;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Nothing is sent to a client in this stub: messages are kept in a list and menus are just
 * assigned.
 */
public class ServerPlayer extends Player {
    private int containerCounter;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Messages the server sent this player (there is no chat to show them). */
    private final java.util.List<net.minecraft.network.chat.Component> receivedMessages = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void sendSystemMessage(net.minecraft.network.chat.Component message) { receivedMessages.add(message); }

    public java.util.List<net.minecraft.network.chat.Component> getReceivedMessages() { return receivedMessages; }

    @Nullable
    private net.minecraft.core.BlockPos respawnPosition;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.OVERWORLD;

    /**
     * The angle, forced and sendMessage arguments are ignored, unlike Minecraft.
     */
    public void setRespawnPosition(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            @Nullable net.minecraft.core.BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
    }

    @Nullable
    public net.minecraft.core.BlockPos getRespawnPosition() { return respawnPosition; }

    /** Lies down in the bed: only where beds work, and only at night or in a thunderstorm. */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(net.minecraft.core.BlockPos pos) {
        // Unlike Minecraft, the distance, obstruction and nearby-monster checks are skipped and no
        // respawn point is set.
        if (!level().dimensionType().bedWorks()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.NOT_POSSIBLE_HERE);
        if (!level().isNight() && !level().isThundering()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
        startSleeping(pos);
        serverLevel().updateSleepingPlayerList();
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
}
