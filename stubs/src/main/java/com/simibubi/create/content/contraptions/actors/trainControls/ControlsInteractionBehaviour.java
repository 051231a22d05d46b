// Stand-in for Create's ControlsInteractionBehaviour: using Train Controls on a train makes the player its driver,
// unless someone else already drives. Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions.actors.trainControls;

import java.util.UUID;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class ControlsInteractionBehaviour extends MovingInteractionBehaviour {
    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand, BlockPos localPos,
                                           AbstractContraptionEntity contraptionEntity) {
        UUID current = contraptionEntity.getControllingPlayer().orElse(null);
        if (current != null) {
            // The driver using the controls again lets go of them; anyone else is refused.
            if (current.equals(player.getUUID())) {
                contraptionEntity.stopControlling(localPos);
                return true;
            }
            return false;
        }
        if (!contraptionEntity.startControlling(localPos, player)) return false;
        contraptionEntity.setControllingPlayer(player.getUUID());
        return true;
    }
}
