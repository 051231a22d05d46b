package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsInteractionBehaviour;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;

import dev.architectury.registry.menu.MenuRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.SimpleMenuProvider;

/**
 * Custom moving interaction for Cruise Control blocks on trains.
 * - Right-click with a cruise control remote: links the remote to the train
 * - Sneak+right-click: opens config GUI for speed/mode (opened on the server)
 * - Right-click (Auto mode): server toggles cruise control for the train
 * - Right-click (Manual mode): delegates to Create's default control behavior
 */
public class CruiseControlMovingInteraction extends MovingInteractionBehaviour {

    // Delegate for manual mode — reuses Create's default console/lectern/controls behavior
    private final ControlsInteractionBehaviour defaultControls = new ControlsInteractionBehaviour();

    // Client-side mode cache.
    // Key is "entityId:packedLocalPos".
    private static final Map<String, Boolean> clientModeCache = new ConcurrentHashMap<>();

    /** Stores the manual mode of a block on the client so interactions can read it. */
    public static void setClientManualMode(int entityId, BlockPos pos, boolean manualMode) {
        // Key is the entity id and packed local position joined by a colon, e.g. entity 12 gives
        // "12:" followed by pos.asLong(). Nothing in this class removes entries, so a stored value
        // keeps taking precedence over the block NBT.
        clientModeCache.put(entityId + ":" + pos.asLong(), manualMode);
    }

    /**
     * Returns whether this block is currently in manual mode, checked on the client.
     * First looks in the client-side cache, then falls back to reading the
     * contraption's block NBT.
     */
    private boolean isManualModeClient(AbstractContraptionEntity entity, BlockPos localPos) {
        // A cached value wins over the contraption NBT; only an absent key falls through to the
        // NBT read.
        Boolean cached = clientModeCache.get(entity.getId() + ":" + localPos.asLong());
        if (cached != null) return cached;
        return isManualModeFromContraptionNBT(entity, localPos);
    }

    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand,
                                           BlockPos localPos, AbstractContraptionEntity contraptionEntity) {
        ItemStack heldItem = player.getItemInHand(activeHand);

        // Remote in hand (not sneaking): link to train (intercept BEFORE sneak check)
        if (!player.isShiftKeyDown() && heldItem.getItem() instanceof CruiseControlRemoteItem) {
            // Linking happens only on the server and only for train carriages. On other
            // contraptions the click is still consumed and nothing is linked.
            if (!player.level().isClientSide() && contraptionEntity instanceof CarriageContraptionEntity cce) {
                CruiseControlRemoteItem.linkToTrain(heldItem, cce.trainId, localPos);
                if (player instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable(
                            "message.railwaysuntold.cruise_control_remote.linked"), true);
                }
            }
            // Returning true on both sides consumes the click, so holding a remote without
            // sneaking never drives the train or falls through to the controls.
            return true;
        }

        if (player.isShiftKeyDown()) {
            // Open config GUI — opened on the server only
            if (player.level().isClientSide()) return true;

            // Read speed and mode from contraption block NBT
            if (!(player instanceof ServerPlayer serverPlayer)) return false;
            // Missing block NBT reads as speed 0 and auto mode.
            float configuredSpeed = getSpeedFromContraptionNBT(contraptionEntity, localPos);
            boolean manualMode = isManualModeFromContraptionNBT(contraptionEntity, localPos);
            int entityId = contraptionEntity.getId();
            // Opened with extra data so the client menu is built from the same values as the
            // server menu.
            MenuRegistry.openExtendedMenu(serverPlayer,
                    new SimpleMenuProvider((containerId, inv, p) ->
                            new CruiseControlMenu(containerId, inv, localPos, configuredSpeed, entityId, manualMode),
                            Component.translatable("block.railwaysuntold.cruise_control")),
                    buf -> {
                        // These six writes are the buffer layout. The reading side must read the
                        // same types in the same order, including the two trailing false flags.
                        buf.writeBlockPos(localPos);
                        buf.writeFloat(configuredSpeed);
                        buf.writeInt(entityId);
                        buf.writeBoolean(manualMode);
                        buf.writeBoolean(false);
                        buf.writeBoolean(false);
                    });
            return true;
        }

        // Determine manual mode.
        if (player.level().isClientSide()) {
            // Client: handle locally in manual mode, otherwise consume the interaction.
            if (isManualModeClient(contraptionEntity, localPos)) {
                // In manual mode the client result comes from Create's controls behaviour, so
                // clicks act like ordinary train controls locally.
                return defaultControls.handlePlayerInteraction(player, activeHand, localPos, contraptionEntity);
            }
            // In auto mode the client only consumes the click; the toggle itself runs on the
            // server below.
            return true;
        }

        // Server: read mode from contraption block NBT
        boolean manualMode = isManualModeFromContraptionNBT(contraptionEntity, localPos);

        // Manual mode: let Create's default behavior handle console/lectern interaction
        if (manualMode) {
            return defaultControls.handlePlayerInteraction(player, activeHand, localPos, contraptionEntity);
        }

        // Auto mode: toggle Manager directly (server-authoritative)
        if (player instanceof ServerPlayer serverPlayer) {
            if (contraptionEntity instanceof CarriageContraptionEntity carriageEntity) {
                float configuredSpeed = getSpeedFromContraptionNBT(contraptionEntity, localPos);
                toggleCruiseControl(carriageEntity, serverPlayer, configuredSpeed);
                return true;
            } else {
                // Auto mode needs a carriage entity. Other contraptions get a message and the
                // click is not consumed.
                player.displayClientMessage(Component.translatable(
                        "message.railwaysuntold.cruise_control.not_train"), true);
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the configured speed directly from the contraption block NBT.
     */
    private float getSpeedFromContraptionNBT(AbstractContraptionEntity contraptionEntity, BlockPos localPos) {
        Contraption contraption = contraptionEntity.getContraption();
        // A null contraption or a block without NBT gives 0. toggleCruiseControl treats that as no
        // speed configured.
        if (contraption == null) return 0f;
        StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPos);
        if (info != null && info.nbt() != null) {
            return info.nbt().getFloat("ConfiguredSpeed");
        }
        return 0f;
    }

    /**
     * Reads the ManualMode flag directly from the contraption block NBT.
     */
    private boolean isManualModeFromContraptionNBT(AbstractContraptionEntity contraptionEntity, BlockPos localPos) {
        Contraption contraption = contraptionEntity.getContraption();
        // Absent data means auto mode.
        if (contraption == null) return false;
        StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPos);
        if (info != null && info.nbt() != null) {
            return info.nbt().getBoolean("ManualMode");
        }
        return false;
    }

    /**
     * Starts or stops cruise control for the carriage's train. Called server-side.
     */
    public static void toggleCruiseControl(CarriageContraptionEntity carriageEntity, ServerPlayer player, float throttle) {
        // A zero throttle is refused only while cruise is off. That way a block with speed 0 can
        // still switch off an engaged train.
        if (throttle == 0 && !CruiseControlManager.isEngaged(carriageEntity.trainId)) {
            player.displayClientMessage(Component.translatable(
                    "message.railwaysuntold.cruise_control.speed_zero"), true);
            return;
        }

        // A carriage without a train gets a message and nothing changes.
        Train train = carriageEntity.getCarriage() != null ? carriageEntity.getCarriage().train : null;
        if (train == null) {
            player.displayClientMessage(Component.translatable(
                    "message.railwaysuntold.cruise_control.no_train"), true);
            return;
        }

        // If cruise control is already engaged for this train, toggle it off instead of re-engaging.
        if (CruiseControlManager.isEngaged(train.id)) {
            CruiseControlManager.disengage(train.id);
            train.targetSpeed = 0;
            CruiseControlRemoteItem.updateRemoteActiveState(player, train.id, false);
            player.displayClientMessage(Component.translatable(
                    "message.railwaysuntold.cruise_control.stopped"), true);
            return;
        }

        // Throttle scales the train's max speed. Its sign is kept in cruiseSpeed, but
        // train.throttle stores only the magnitude. E.g. throttle -0.25 gives cruiseSpeed = -0.25
        // × maxSpeed, train.throttle 0.25 and a message of -25 percent.
        double cruiseSpeed = train.maxSpeed() * throttle;
        train.throttle = Math.abs(throttle);
        // A train standing at a station is departed first, before cruise control takes over.
        if (train.currentStation != null) {
            train.leaveStation();
        }
        CruiseControlManager.engage(train, cruiseSpeed);
        CruiseControlRemoteItem.updateRemoteActiveState(player, train.id, true);
        // Registration only happens when engaging, never on the disengage path above.
        registerStopWhenOffTrainIfNeeded(player, train);
        // Fraction to whole percent, e.g. 0.75 gives 75.
        int percent = Math.round(throttle * 100);
        player.displayClientMessage(Component.translatable(
                "message.railwaysuntold.cruise_control.started", percent), true);
    }

    /**
     * Checks if the player has any remote linked to this train with stopWhenOffTrain enabled,
     * and if so registers it with the cruise control manager.
     */
    private static void registerStopWhenOffTrainIfNeeded(ServerPlayer player, Train train) {
        // Scans every inventory slot and stops at the first matching remote, so at most one
        // registration is made per engage, tied to this player.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack slot = player.getInventory().getItem(i);
            if (!(slot.getItem() instanceof CruiseControlRemoteItem)) continue;
            // Remotes with any other link type are ignored, even if they store this train id.
            if (!"train".equals(CruiseControlRemoteItem.getLinkType(slot))) continue;
            UUID remoteTrainId = CruiseControlRemoteItem.getTrainId(slot);
            if (remoteTrainId != null
                    && remoteTrainId.equals(train.id)
                    && CruiseControlRemoteItem.isStopWhenOffTrain(slot)) {
                CruiseControlManager.registerStopWhenOffTrain(train.id, player.getUUID());
                return;
            }
        }
    }
}
