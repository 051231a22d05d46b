/*
 * Engages or disengages cruise control on a train through a remote held in either hand. Only train
 * links act; a world link just tells the player it is not on a train. After the same link, train
 * and carriage lookup as the open-GUI packet, it reads the configured speed and manual mode from
 * the block's NBT and calls CruiseControlMovingInteraction.toggleCruiseControl. It then reads the
 * engaged state back from CruiseControlManager, reports it through
 * CruiseControlRemoteItem.updateRemoteActiveState, and, when engaged with the remote's stop flag
 * set, registers stop-when-off-train. Manual mode blocks the toggle, and a missing train or block
 * clears the link.
 */
package com.prilevik.railwaysuntold.blocks.network;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;
import com.prilevik.railwaysuntold.contraption.interaction.CruiseControlMovingInteraction;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CruiseControlRemoteTogglePacket {

    private final String linkType;
    private final BlockPos blockPos;
    private final String trainId;
    private final String dimension;

    public CruiseControlRemoteTogglePacket(String linkType, BlockPos blockPos, String trainId, String dimension) {
        this.linkType = linkType;
        this.blockPos = blockPos;
        this.trainId = trainId;
        this.dimension = dimension;
    }

    public static void encode(CruiseControlRemoteTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.linkType);
        buf.writeBlockPos(packet.blockPos);
        buf.writeUtf(packet.trainId);
        buf.writeUtf(packet.dimension);
    }

    public static CruiseControlRemoteTogglePacket decode(FriendlyByteBuf buf) {
        return new CruiseControlRemoteTogglePacket(
            buf.readUtf(),
            buf.readBlockPos(),
            buf.readUtf(),
            buf.readUtf()
        );
    }

    /**
     * Only the two hands are searched here, unlike the stop-toggle packet, which also scans the
     * inventory.
     */
    public static void handle(ServerPlayer player, CruiseControlRemoteTogglePacket packet) {
        ItemStack remote = findRemoteInHands(player);
        if (remote == null) return;

        if ("world".equals(packet.linkType)) {

            player.displayClientMessage(
                Component.translatable("message.railwaysuntold.cruise_control_remote.not_on_train"),
                true
            );
            return;
        }

        // Any link type other than "world" or "train" is ignored silently.
        if (!"train".equals(packet.linkType)) return;
        // The packet must match the train id and local position stored on the remote.
        // String.valueOf guards a null stored id, as in the open-GUI packet.
        if (!packet.trainId.equals(String.valueOf(CruiseControlRemoteItem.getTrainId(remote)))
                || !packet.blockPos.equals(CruiseControlRemoteItem.getLocalPos(remote))) return;

        // If Create's railway registry is missing, or the id can't be parsed, the request is
        // dropped without a message.
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) return;

        UUID trainId;
        try {
            trainId = UUID.fromString(packet.trainId);
        } catch (IllegalArgumentException e) {
            return;
        }

        Train train = Create.RAILWAYS.trains.get(trainId);
        if (train == null) {
            player.displayClientMessage(
                Component.translatable("message.railwaysuntold.cruise_control_remote.link_broken"),
                true
            );
            CruiseControlRemoteItem.clearLink(remote);
            return;
        }

        for (Carriage carriage : train.carriages) {
            CarriageContraptionEntity cce = carriage.anyAvailableEntity();
            if (cce == null) continue;

            Contraption contraption = cce.getContraption();
            var info = contraption.getBlocks().get(packet.blockPos);
            if (info == null) continue;

            // These are the defaults when the block has no NBT: speed 0 and not manual.
            float configuredSpeed = 0;
            boolean manualMode = false;
            if (info.nbt() != null) {
                configuredSpeed = info.nbt().getFloat("ConfiguredSpeed");
                manualMode = info.nbt().getBoolean("ManualMode");
            }

            // In manual mode the player is told and nothing is toggled.
            if (manualMode) {
                player.displayClientMessage(
                    Component.translatable("message.railwaysuntold.cruise_control.not_train"),
                    true
                );
                return;
            }

            // The toggle returns nothing, so the resulting state is queried from
            // CruiseControlManager right afterwards.
            CruiseControlMovingInteraction.toggleCruiseControl(cce, player, configuredSpeed);

            boolean nowEngaged = CruiseControlManager.isEngaged(train.id);
            CruiseControlRemoteItem.updateRemoteActiveState(player, train.id, nowEngaged);

            // The registration happens only when the toggle left cruise control engaged.
            // Disengaging does not unregister here.
            if (CruiseControlManager.isEngaged(train.id) && CruiseControlRemoteItem.isStopWhenOffTrain(remote)) {
                CruiseControlManager.registerStopWhenOffTrain(train.id, player.getUUID());
            }

            return;
        }

        // This is reached when no loaded carriage holds the linked block.
        player.displayClientMessage(
            Component.translatable("message.railwaysuntold.cruise_control_remote.link_broken"),
            true
        );
        CruiseControlRemoteItem.clearLink(remote);
    }

    /**
     * Returns the main-hand remote if it is linked, else the off-hand one, else null.
     */
    private static ItemStack findRemoteInHands(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(main)) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(off)) {
            return off;
        }
        return null;
    }
}
