/*
 * Applies a speed and manual-mode change sent from an open cruise control menu. The server accepts
 * it only when the player's open menu is a CruiseControlMenu for the same block position and
 * contraption entity id. The speed is then clamped to [-1, 1] and written either to a placed block
 * entity (entity id -1) or into the contraption's stored NBT for that block. Switching a train
 * carriage to manual mode also disengages cruise control and sets the train's throttle to 1.0.
 * Otherwise the player sees the speed as a rounded percentage.
 */
package com.prilevik.railwaysuntold.blocks.network;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class CruiseControlSetSpeedPacket {

    private final BlockPos blockPos;
    private final float speed;
    private final int contraptionEntityId;
    private final boolean manualMode;

    public CruiseControlSetSpeedPacket(BlockPos blockPos, float speed, int contraptionEntityId, boolean manualMode) {
        this.blockPos = blockPos;
        this.speed = speed;
        this.contraptionEntityId = contraptionEntityId;
        this.manualMode = manualMode;
    }

    /**
     * The field order must match decode: position, speed, entity id, manual flag.
     */
    public static void encode(CruiseControlSetSpeedPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        buf.writeFloat(packet.speed);
        buf.writeInt(packet.contraptionEntityId);
        buf.writeBoolean(packet.manualMode);
    }

    public static CruiseControlSetSpeedPacket decode(FriendlyByteBuf buf) {
        return new CruiseControlSetSpeedPacket(
            buf.readBlockPos(),
            buf.readFloat(),
            buf.readInt(),
            buf.readBoolean()
        );
    }

    public static void handle(ServerPlayer player, CruiseControlSetSpeedPacket packet) {
        // Tying the packet to the menu the server opened means the position and entity id must
        // match what that menu was built with.
        if (!(player.containerMenu instanceof CruiseControlMenu menu) || !menu.getBlockPos().equals(packet.blockPos)
                || menu.getContraptionEntityId() != packet.contraptionEntityId) {
            return;
        }
        // For example, 1.7 becomes 1.0, -3 becomes -1.0, and 0.25 is unchanged.
        float clamped = Math.max(-1f, Math.min(1f, packet.speed));

        // An entity id of -1 means the block is placed in the world, not on a contraption
        if (packet.contraptionEntityId != -1) {
            handleContraption(player, packet, clamped);
        } else {
            handleInWorld(player, packet, clamped);
        }
    }

    private static void handleInWorld(ServerPlayer player, CruiseControlSetSpeedPacket packet, float clamped) {
        // If the block at the position is not a cruise control block entity, nothing is changed
        // and no message is sent.
        var blockEntity = player.level().getBlockEntity(packet.blockPos);
        if (blockEntity instanceof CruiseControlBlockEntity cruiseEntity) {
            cruiseEntity.setConfiguredSpeed(clamped);
            cruiseEntity.setManualMode(packet.manualMode);

            if (!packet.manualMode) {
                sendConfirmation(player, clamped);
            }
        }
    }

    private static void handleContraption(ServerPlayer player, CruiseControlSetSpeedPacket packet, float clamped) {
        // The entity is looked up in the player's current level. If it is missing or not a
        // contraption entity, the packet is ignored.
        var entity = player.level().getEntity(packet.contraptionEntityId);
        if (!(entity instanceof AbstractContraptionEntity contraptionEntity)) {

            return;
        }

        Contraption contraption = contraptionEntity.getContraption();
        var info = contraption.getBlocks().get(packet.blockPos);
        if (info == null) {

            return;
        }

        // The tag is copied so the old block info's tag is not changed in place, and a fresh tag
        // is used when the block had none.
        CompoundTag nbt = info.nbt() != null ? info.nbt().copy() : new CompoundTag();
        nbt.putFloat("ConfiguredSpeed", clamped);
        nbt.putBoolean("ManualMode", packet.manualMode);

        // StructureBlockInfo is an immutable record, so the map entry is replaced with one that
        // keeps the same position and state but holds the new tag.
        contraption.getBlocks().put(packet.blockPos,
                new StructureTemplate.StructureBlockInfo(info.pos(), info.state(), nbt));

        // Only carriage entities have a train id. Other contraption entities get the NBT update
        // alone.
        if (packet.manualMode && entity instanceof CarriageContraptionEntity cce) {

            CruiseControlManager.disengage(cce.trainId);
            if (Create.RAILWAYS != null && Create.RAILWAYS.trains != null) {
                Train train = Create.RAILWAYS.trains.get(cce.trainId);
                if (train != null) {
                    // After disengaging, the train's throttle is set back to 1.0.
                    train.throttle = 1.0;
                }
            }
        }

        if (!packet.manualMode) {
            sendConfirmation(player, clamped);
        }
    }

    private static void sendConfirmation(ServerPlayer player, float clamped) {
        // For example, 0.456 gives 46 and -0.5 gives -50.
        int percent = Math.round(clamped * 100);
        player.displayClientMessage(
            Component.translatable("message.railwaysuntold.cruise_control.speed_set", percent),
            true
        );
    }
}
