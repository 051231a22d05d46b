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

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;

public class CruiseControlRemoteOpenGuiPacket {

    private final String linkType;
    private final class_2338 blockPos;
    private final String trainId;
    private final String dimension;

    public CruiseControlRemoteOpenGuiPacket(String linkType, class_2338 blockPos, String trainId, String dimension) {
        this.linkType = linkType;
        this.blockPos = blockPos;
        this.trainId = trainId;
        this.dimension = dimension;
    }

    public static void encode(CruiseControlRemoteOpenGuiPacket packet, class_2540 buf) {
        buf.method_10814(packet.linkType);
        buf.method_10807(packet.blockPos);
        buf.method_10814(packet.trainId);
        buf.method_10814(packet.dimension);
    }

    public static CruiseControlRemoteOpenGuiPacket decode(class_2540 buf) {
        return new CruiseControlRemoteOpenGuiPacket(
            buf.method_19772(),
            buf.method_10811(),
            buf.method_19772(),
            buf.method_19772()
        );
    }

    public static void handle(class_3222 player, CruiseControlRemoteOpenGuiPacket packet) {
        class_1799 remote = player.method_6047();
        if (!(remote.method_7909() instanceof CruiseControlRemoteItem) || !CruiseControlRemoteItem.isLinked(remote)) {
            remote = player.method_6079();
            if (!(remote.method_7909() instanceof CruiseControlRemoteItem) || !CruiseControlRemoteItem.isLinked(remote)) {
                return;
            }
        }

        boolean stopWhenOffTrain = CruiseControlRemoteItem.isStopWhenOffTrain(remote);

        if ("world".equals(packet.linkType)) {

            handleWorldLink(player, packet, remote, stopWhenOffTrain);
        } else if ("train".equals(packet.linkType)) {

            handleTrainLink(player, packet, remote, stopWhenOffTrain);
        }
    }

    private static void handleWorldLink(class_3222 player, CruiseControlRemoteOpenGuiPacket packet, class_1799 remote, boolean stopWhenOffTrain) {
        var be = player.method_51469().method_8321(packet.blockPos);
        if (be instanceof CruiseControlBlockEntity cruiseEntity) {
            float speed = cruiseEntity.getConfiguredSpeed();
            boolean manualMode = cruiseEntity.isManualMode();

            MenuRegistry.openExtendedMenu(player, new class_747(
                (id, inv, p) -> new CruiseControlMenu(id, inv, packet.blockPos, speed, -1, manualMode, true, stopWhenOffTrain),
                class_2561.method_43471("block.railwaysuntold.cruise_control")
            ), buf -> {
                buf.method_10807(packet.blockPos);
                buf.writeFloat(speed);
                buf.writeInt(-1);
                buf.writeBoolean(manualMode);
                buf.writeBoolean(true);
                buf.writeBoolean(stopWhenOffTrain);
            });
        } else {

            player.method_7353(
                class_2561.method_43471("message.railwaysuntold.cruise_control_remote.link_broken"),
                true
            );
            CruiseControlRemoteItem.clearLink(remote);
        }
    }

    private static void handleTrainLink(class_3222 player, CruiseControlRemoteOpenGuiPacket packet, class_1799 remote, boolean stopWhenOffTrain) {
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) {
            return;
        }

        UUID tid;
        try {
            tid = UUID.fromString(packet.trainId);
        } catch (IllegalArgumentException e) {
            return;
        }

        Train train = Create.RAILWAYS.trains.get(tid);
        if (train == null) {

            player.method_7353(
                class_2561.method_43471("message.railwaysuntold.cruise_control_remote.link_broken"),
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

            float speed = 0f;
            boolean manualMode = false;

            // Settings are stored in the block's NBT while it is part of the train
            if (info.comp_1343() != null) {
                speed = info.comp_1343().method_10583("ConfiguredSpeed");
                manualMode = info.comp_1343().method_10577("ManualMode");
            }

            int entityId = cce.method_5628();

            final float finalSpeed = speed;
            final boolean finalManualMode = manualMode;

            MenuRegistry.openExtendedMenu(player, new class_747(
                (id, inv, p) -> new CruiseControlMenu(id, inv, packet.blockPos, finalSpeed, entityId, finalManualMode, true, stopWhenOffTrain),
                class_2561.method_43471("block.railwaysuntold.cruise_control")
            ), buf -> {
                buf.method_10807(packet.blockPos);
                buf.writeFloat(finalSpeed);
                buf.writeInt(entityId);
                buf.writeBoolean(finalManualMode);
                buf.writeBoolean(true);
                buf.writeBoolean(stopWhenOffTrain);
            });
            return;
        }

        player.method_7353(
            class_2561.method_43471("message.railwaysuntold.cruise_control_remote.link_broken"),
            true
        );
        CruiseControlRemoteItem.clearLink(remote);
    }
}
