/*
 * Carries a cruise control remote's link (link type, block position, train id, dimension) from
 * client to server, where it opens the cruise control menu for the linked block if a held remote
 * still matches that link. A "world" link reads speed and manual mode from the placed block
 * entity. A "train" link finds the train in Create's railway registry and reads the same two
 * settings from the block's stored NBT on the first carriage contraption that holds that local
 * position. When the target cannot be found, the remote's link is cleared and the player gets a
 * link-broken action-bar message.
 */
package com.prilevik.railwaysuntold.blocks.network;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;

import dev.architectury.registry.menu.MenuRegistry;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public class CruiseControlRemoteOpenGuiPacket {

    private final String linkType;
    private final BlockPos blockPos;
    private final String trainId;
    private final String dimension;

    public CruiseControlRemoteOpenGuiPacket(String linkType, BlockPos blockPos, String trainId, String dimension) {
        this.linkType = linkType;
        this.blockPos = blockPos;
        this.trainId = trainId;
        this.dimension = dimension;
    }

    /**
     * The write order here must match the read order in decode: link type, position, train id,
     * dimension.
     */
    public static void encode(CruiseControlRemoteOpenGuiPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.linkType);
        buf.writeBlockPos(packet.blockPos);
        buf.writeUtf(packet.trainId);
        buf.writeUtf(packet.dimension);
    }

    public static CruiseControlRemoteOpenGuiPacket decode(FriendlyByteBuf buf) {
        return new CruiseControlRemoteOpenGuiPacket(
            buf.readUtf(),
            buf.readBlockPos(),
            buf.readUtf(),
            buf.readUtf()
        );
    }

    /**
     * The main hand is preferred, and the off-hand is tried only when the main-hand item is not a
     * linked remote. Link types other than "world" and "train" fall through and do nothing.
     */
    public static void handle(ServerPlayer player, CruiseControlRemoteOpenGuiPacket packet) {
        ItemStack remote = player.getMainHandItem();
        if (!(remote.getItem() instanceof CruiseControlRemoteItem) || !CruiseControlRemoteItem.isLinked(remote)) {
            remote = player.getOffhandItem();
            if (!(remote.getItem() instanceof CruiseControlRemoteItem) || !CruiseControlRemoteItem.isLinked(remote)) {
                return;
            }
        }

        // The stop-when-off-train flag comes from the remote stack, not the packet, and is passed
        // on to the menu.
        boolean stopWhenOffTrain = CruiseControlRemoteItem.isStopWhenOffTrain(remote);

        if ("world".equals(packet.linkType)) {

            handleWorldLink(player, packet, remote, stopWhenOffTrain);
        } else if ("train".equals(packet.linkType)) {

            handleTrainLink(player, packet, remote, stopWhenOffTrain);
        }
    }

    private static void handleWorldLink(ServerPlayer player, CruiseControlRemoteOpenGuiPacket packet, ItemStack remote, boolean stopWhenOffTrain) {
        // The request goes ahead only for the exact block position stored on the remote.
        if (!packet.blockPos.equals(CruiseControlRemoteItem.getWorldPos(remote))) {
            return;
        }
        var be = player.serverLevel().getBlockEntity(packet.blockPos);
        if (be instanceof CruiseControlBlockEntity cruiseEntity) {
            float speed = cruiseEntity.getConfiguredSpeed();
            boolean manualMode = cruiseEntity.isManualMode();

            // The menu constructor and the extended-menu buffer get the same six values in the
            // same order, so the client-side menu is built from matching data; -1 in the entity-id
            // slot marks an in-world block.
            MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (id, inv, p) -> new CruiseControlMenu(id, inv, packet.blockPos, speed, -1, manualMode, true, stopWhenOffTrain),
                Component.translatable("block.railwaysuntold.cruise_control")
            ), buf -> {
                buf.writeBlockPos(packet.blockPos);
                buf.writeFloat(speed);
                buf.writeInt(-1);
                buf.writeBoolean(manualMode);
                buf.writeBoolean(true);
                buf.writeBoolean(stopWhenOffTrain);
            });
        } else {

            // There is no cruise control block entity at the linked position, so the link is
            // treated as broken.
            player.displayClientMessage(
                Component.translatable("message.railwaysuntold.cruise_control_remote.link_broken"),
                true
            );
            CruiseControlRemoteItem.clearLink(remote);
        }
    }

    private static void handleTrainLink(ServerPlayer player, CruiseControlRemoteOpenGuiPacket packet, ItemStack remote, boolean stopWhenOffTrain) {
        // String.valueOf stops a null stored train id from throwing. Its text "null" then fails
        // the UUID parse below.
        if (!packet.trainId.equals(String.valueOf(CruiseControlRemoteItem.getTrainId(remote)))
                || !packet.blockPos.equals(CruiseControlRemoteItem.getLocalPos(remote))) {
            return;
        }
        // If Create's railway registry isn't available, the request is dropped without touching
        // the link.
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) {
            return;
        }

        UUID tid;
        try {
            // A malformed id ends the request silently, with no message and no link change.
            tid = UUID.fromString(packet.trainId);
        } catch (IllegalArgumentException e) {
            return;
        }

        Train train = Create.RAILWAYS.trains.get(tid);
        // The train is no longer registered, so the link is cleared.
        if (train == null) {

            player.displayClientMessage(
                Component.translatable("message.railwaysuntold.cruise_control_remote.link_broken"),
                true
            );
            CruiseControlRemoteItem.clearLink(remote);
            return;
        }

        // Carriages are checked in order, and the first loaded carriage entity whose contraption
        // has a block at the local position is used. Carriages with no available entity are
        // skipped.
        for (Carriage carriage : train.carriages) {
            CarriageContraptionEntity cce = carriage.anyAvailableEntity();
            if (cce == null) continue;

            Contraption contraption = cce.getContraption();
            var info = contraption.getBlocks().get(packet.blockPos);
            if (info == null) continue;

            // These are the defaults when the block carries no NBT: speed 0 and manual mode off.
            float speed = 0f;
            boolean manualMode = false;

            // Settings are stored in the block's NBT while it is part of the train
            if (info.nbt() != null) {
                speed = info.nbt().getFloat("ConfiguredSpeed");
                manualMode = info.nbt().getBoolean("ManualMode");
            }

            // The carriage entity's network id goes to the menu, and CruiseControlSetSpeedPacket
            // later requires the same id to apply changes.
            int entityId = cce.getId();

            // The menu lambdas need effectively final copies, because speed and manualMode are
            // reassigned above.
            final float finalSpeed = speed;
            final boolean finalManualMode = manualMode;

            MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider(
                (id, inv, p) -> new CruiseControlMenu(id, inv, packet.blockPos, finalSpeed, entityId, finalManualMode, true, stopWhenOffTrain),
                Component.translatable("block.railwaysuntold.cruise_control")
            ), buf -> {
                buf.writeBlockPos(packet.blockPos);
                buf.writeFloat(finalSpeed);
                buf.writeInt(entityId);
                buf.writeBoolean(finalManualMode);
                buf.writeBoolean(true);
                buf.writeBoolean(stopWhenOffTrain);
            });
            // Only one menu is opened, even if other carriages share the position.
            return;
        }

        // This is reached when no carriage has an available entity holding the block. That
        // includes carriages whose entities aren't loaded, and in that case the link is also
        // cleared.
        player.displayClientMessage(
            Component.translatable("message.railwaysuntold.cruise_control_remote.link_broken"),
            true
        );
        CruiseControlRemoteItem.clearLink(remote);
    }
}
