/*
 * Opens a vanilla anvil screen for an anvil riding in a contraption, and wears that block inside
 * the contraption's own block data. On the server, handlePlayerInteraction builds a level access
 * bound to the entity and the block's local position. It then opens an AnvilMenu subclass that
 * raises a taking flag on that access only during onTake. The access's execute runs the menu's
 * callback at the block's world position. Then, if the flag is set and the player is not in
 * creative, it rolls for damage and either stores a more worn anvil state or replaces the block
 * with air.
 */
package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.function.BiConsumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.SimpleMenuProvider;

/**
 * Special interaction handler for anvils on moving contraptions.
 * Implements anvil damage mechanics (12% chance to damage per use).
 */
public class AnvilMovingInteraction extends MovingInteractionBehaviour {

    /**
     * Reused as the screen title for every anvil opened here.
     */
    private static final Component TITLE = Component.translatable("container.repair");

    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand,
                                            BlockPos localPos, AbstractContraptionEntity contraptionEntity) {
        // On the client the click is just reported as handled, and the screen comes from the
        // server's openMenu.
        if (player.level().isClientSide()) {
            return true;
        }

        // Only a server player can have a menu opened. Any other player type on the server leaves
        // the click unhandled.
        if (player instanceof ServerPlayer serverPlayer) {
            // A fresh access per interaction, so the taking flag belongs to this one menu alone.
            AnvilContraptionLevelAccess levelAccess = new AnvilContraptionLevelAccess(
                contraptionEntity, localPos, serverPlayer
            );

            serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new AnvilMenu(containerId, inventory, levelAccess) {
                    @Override
                    public void onTake(Player taker, ItemStack stack) { // only taking a result may wear the anvil
                        // Execute calls the menu makes outside this window pass through without
                        // any wear roll.
                        levelAccess.taking = true;
                        super.onTake(taker, stack);
                        levelAccess.taking = false;
                    }
                },
                TITLE
            ));
            return true;
        }

        return false;
    }

    /**
     * Custom access for anvils that implements damage mechanics when the menu runs its level callback on a take.
     */
    private class AnvilContraptionLevelAccess extends ContraptionContainerLevelAccess {

        private final Player player;
        /**
         * True only while the surrounding menu's onTake runs. Execute reads it to decide whether
         * to roll for wear.
         */
        private boolean taking;

        AnvilContraptionLevelAccess(AbstractContraptionEntity entity, BlockPos localPos, Player player) {
            super(entity, localPos);
            this.player = player;
        }

        @Override
        public void execute(BiConsumer<Level, BlockPos> callback) {
            // The callback runs first, at the world position, while the stored block is still
            // unchanged.
            super.execute(callback);
            // Trigger the damage mechanics if not in creative
            if (taking && !player.getAbilities().instabuild) {
                // Looks the block up by local position in the contraption's own block map, since
                // the world holds no anvil at the global position.
                Contraption contraption = contraptionEntity.getContraption();
                StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPos);

                // No entry means the block is no longer in the contraption, so there is nothing to
                // damage.
                if (info == null) {
                    return;
                }

                BlockState currentState = info.state();
                // Skips wear when the stored state is no longer an anvil, for example if the block
                // was replaced after the menu opened.
                if (!currentState.is(BlockTags.ANVIL)) {
                    return;
                }

                // 12% chance to damage
                if (player.getRandom().nextFloat() >= 0.12F) {
                    // nextFloat returns 0 up to under 1, so any roll of 0.12 or more, about 88 in
                    // 100, leaves the anvil unchanged.
                    return;
                }

                // Vanilla damage steps anvil to chipped, then chipped to damaged, and returns null
                // past the last stage, which selects removal below.
                BlockState damagedState = AnvilBlock.damage(currentState);
                if (damagedState == null) {
                    // Anvil breaks completely - remove it from the contraption
                    setContraptionBlockData(contraptionEntity, localPos,
                        new StructureTemplate.StructureBlockInfo(localPos, Blocks.AIR.defaultBlockState(), null));

                    // Play break sound at contraption location
                    contraptionEntity.level().levelEvent(
                        1029,
                        BlockPos.containing(contraptionEntity.toGlobalVector(localPos.getCenter(), 0)),
                        0
                    );
                } else {
                    // Anvil gets damaged - update to more damaged version
                    setContraptionBlockData(contraptionEntity, localPos,
                        new StructureTemplate.StructureBlockInfo(localPos, damagedState, info.nbt()));

                    // Play damage sound at contraption location
                    contraptionEntity.level().levelEvent(
                        1030,
                        BlockPos.containing(contraptionEntity.toGlobalVector(localPos.getCenter(), 0)),
                        0
                    );
                }
            }
        }
    }
}
