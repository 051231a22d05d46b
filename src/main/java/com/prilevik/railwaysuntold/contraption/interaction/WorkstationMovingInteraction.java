package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3914;
import net.minecraft.class_747;

/**
 * Generic moving interaction for workstation blocks on contraptions.
 * Opens the block's menu on the server, passing a ContraptionContainerLevelAccess
 * for the clicked contraption-local position.
 */
public class WorkstationMovingInteraction extends MovingInteractionBehaviour {

    /** Factory for creating the specific menu this interaction opens. */
    @FunctionalInterface
    public interface MenuFactory {
        class_1703 create(int containerId, class_1661 playerInv, class_3914 access);
    }

    private final MenuFactory menuFactory;
    private final class_2561 title;

    public WorkstationMovingInteraction(MenuFactory menuFactory, class_2561 title) {
        this.menuFactory = menuFactory;
        this.title = title;
    }

    @Override
    public boolean handlePlayerInteraction(class_1657 player, class_1268 activeHand,
                                           class_2338 localPos,
                                           AbstractContraptionEntity contraptionEntity) {
        if (player.method_37908().method_8608()) return true;
        if (!(player instanceof class_3222 serverPlayer)) return false;

        class_3914 access = new ContraptionContainerLevelAccess(contraptionEntity, localPos);

        serverPlayer.method_17355(new class_747(
                (containerId, inv, p) -> menuFactory.create(containerId, inv, access),
                title));
        return true;
    }
}
