package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.function.BiConsumer;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1706;
import net.minecraft.class_1937;
import net.minecraft.class_2199;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_3499;
import net.minecraft.class_747;

/**
 * Special interaction handler for anvils on moving contraptions.
 * Implements anvil damage mechanics (12% chance to damage per use).
 */
public class AnvilMovingInteraction extends MovingInteractionBehaviour {

    private static final class_2561 TITLE = class_2561.method_43471("container.repair");

    @Override
    public boolean handlePlayerInteraction(class_1657 player, class_1268 activeHand,
                                            class_2338 localPos, AbstractContraptionEntity contraptionEntity) {
        if (player.method_37908().method_8608()) {
            return true;
        }

        if (player instanceof class_3222 serverPlayer) {
            ContraptionContainerLevelAccess levelAccess = new AnvilContraptionLevelAccess(
                contraptionEntity, localPos, serverPlayer
            );

            serverPlayer.method_17355(new class_747(
                (containerId, inventory, p) -> new class_1706(containerId, inventory, levelAccess),
                TITLE
            ));
            return true;
        }

        return false;
    }

    /**
     * Custom access for anvils that implements damage mechanics when the menu runs its level callback.
     */
    private class AnvilContraptionLevelAccess extends ContraptionContainerLevelAccess {

        private final class_1657 player;

        AnvilContraptionLevelAccess(AbstractContraptionEntity entity, class_2338 localPos, class_1657 player) {
            super(entity, localPos);
            this.player = player;
        }

        @Override
        public void method_17393(BiConsumer<class_1937, class_2338> callback) {
            // Trigger the damage mechanics if not in creative
            if (!player.method_31549().field_7477) {
                Contraption contraption = contraptionEntity.getContraption();
                class_3499.class_3501 info = contraption.getBlocks().get(localPos);

                if (info == null) {
                    return;
                }

                class_2680 currentState = info.comp_1342();
                if (!currentState.method_26164(class_3481.field_15486)) {
                    return;
                }

                // 12% chance to damage
                if (player.method_6051().method_43057() >= 0.12F) {
                    return;
                }

                class_2680 damagedState = class_2199.method_9346(currentState);
                if (damagedState == null) {
                    // Anvil breaks completely - remove it from the contraption
                    setContraptionBlockData(contraptionEntity, localPos,
                        new class_3499.class_3501(localPos, class_2246.field_10124.method_9564(), null));

                    // Play break sound at contraption location
                    contraptionEntity.method_37908().method_20290(
                        1029,
                        class_2338.method_49638(contraptionEntity.toGlobalVector(localPos.method_46558(), 0)),
                        0
                    );
                } else {
                    // Anvil gets damaged - update to more damaged version
                    setContraptionBlockData(contraptionEntity, localPos,
                        new class_3499.class_3501(localPos, damagedState, info.comp_1343()));

                    // Play damage sound at contraption location
                    contraptionEntity.method_37908().method_20290(
                        1030,
                        class_2338.method_49638(contraptionEntity.toGlobalVector(localPos.method_46558(), 0)),
                        0
                    );
                }
            }
        }
    }
}
