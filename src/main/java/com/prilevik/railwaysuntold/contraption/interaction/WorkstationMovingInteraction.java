/*
 * Opens a server-side container menu when a player clicks a workstation block carried on a moving
 * contraption. The constructor fixes which menu factory and title every click uses. Each
 * server-side click builds a level access for the clicked contraption entity and its
 * contraption-local position, then hands that access to the factory when the menu is created.
 */
package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.SimpleMenuProvider;

/**
 * Generic moving interaction for workstation blocks on contraptions.
 * Opens the block's menu on the server, passing a ContraptionContainerLevelAccess
 * for the clicked contraption-local position.
 */
public class WorkstationMovingInteraction extends MovingInteractionBehaviour {

    /** Factory for creating the specific menu this interaction opens. */
    @FunctionalInterface
    public interface MenuFactory {
        /**
         * Builds the menu for one opening from the container id, the player's inventory and the
         * access tied to the clicked contraption position.
         */
        AbstractContainerMenu create(int containerId, Inventory playerInv, ContainerLevelAccess access);
    }

    private final MenuFactory menuFactory;
    private final Component title;

    public WorkstationMovingInteraction(MenuFactory menuFactory, Component title) {
        this.menuFactory = menuFactory;
        this.title = title;
    }

    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand,
                                           BlockPos localPos,
                                           AbstractContraptionEntity contraptionEntity) {
        // The client only reports the click as handled; opening the menu is left to the server
        // branch below.
        if (player.level().isClientSide()) return true;
        // Without a ServerPlayer there is no player to send a menu to, so the click is reported as
        // not handled.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        // Created once per click and captured by the lambda below, so the menu built for this
        // click sees this contraption and local position.
        ContainerLevelAccess access = new ContraptionContainerLevelAccess(contraptionEntity, localPos);

        serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inv, p) -> menuFactory.create(containerId, inv, access),
                title));
        return true;
    }
}
