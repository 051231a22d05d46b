package com.prilevik.railwaysuntold.blocks.network;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3499;

public class CruiseControlSetSpeedPacket {

    private final class_2338 blockPos;
    private final float speed;
    private final int contraptionEntityId;
    private final boolean manualMode;

    public CruiseControlSetSpeedPacket(class_2338 blockPos, float speed, int contraptionEntityId, boolean manualMode) {
        this.blockPos = blockPos;
        this.speed = speed;
        this.contraptionEntityId = contraptionEntityId;
        this.manualMode = manualMode;
    }

    public static void encode(CruiseControlSetSpeedPacket packet, class_2540 buf) {
        buf.method_10807(packet.blockPos);
        buf.writeFloat(packet.speed);
        buf.writeInt(packet.contraptionEntityId);
        buf.writeBoolean(packet.manualMode);
    }

    public static CruiseControlSetSpeedPacket decode(class_2540 buf) {
        return new CruiseControlSetSpeedPacket(
            buf.method_10811(),
            buf.readFloat(),
            buf.readInt(),
            buf.readBoolean()
        );
    }

    public static void handle(class_3222 player, CruiseControlSetSpeedPacket packet) {
        float clamped = Math.max(-1f, Math.min(1f, packet.speed));

        // An entity id of -1 means the block is placed in the world, not on a contraption
        if (packet.contraptionEntityId != -1) {
            handleContraption(player, packet, clamped);
        } else {
            handleInWorld(player, packet, clamped);
        }
    }

    private static void handleInWorld(class_3222 player, CruiseControlSetSpeedPacket packet, float clamped) {
        var blockEntity = player.method_37908().method_8321(packet.blockPos);
        if (blockEntity instanceof CruiseControlBlockEntity cruiseEntity) {
            cruiseEntity.setConfiguredSpeed(clamped);
            cruiseEntity.setManualMode(packet.manualMode);

            if (!packet.manualMode) {
                sendConfirmation(player, clamped);
            }
        }
    }

    private static void handleContraption(class_3222 player, CruiseControlSetSpeedPacket packet, float clamped) {
        var entity = player.method_37908().method_8469(packet.contraptionEntityId);
        if (!(entity instanceof AbstractContraptionEntity contraptionEntity)) {

            return;
        }

        Contraption contraption = contraptionEntity.getContraption();
        var info = contraption.getBlocks().get(packet.blockPos);
        if (info == null) {

            return;
        }

        class_2487 nbt = info.comp_1343() != null ? info.comp_1343().method_10553() : new class_2487();
        nbt.method_10548("ConfiguredSpeed", clamped);
        nbt.method_10556("ManualMode", packet.manualMode);

        contraption.getBlocks().put(packet.blockPos,
                new class_3499.class_3501(info.comp_1341(), info.comp_1342(), nbt));

        if (packet.manualMode && entity instanceof CarriageContraptionEntity cce) {

            CruiseControlManager.disengage(cce.trainId);
            if (Create.RAILWAYS != null && Create.RAILWAYS.trains != null) {
                Train train = Create.RAILWAYS.trains.get(cce.trainId);
                if (train != null) {
                    train.throttle = 1.0;
                }
            }
        }

        if (!packet.manualMode) {
            sendConfirmation(player, clamped);
        }
    }

    private static void sendConfirmation(class_3222 player, float clamped) {
        int percent = Math.round(clamped * 100);
        player.method_7353(
            class_2561.method_43469("message.railwaysuntold.cruise_control.speed_set", percent),
            true
        );
    }
}
