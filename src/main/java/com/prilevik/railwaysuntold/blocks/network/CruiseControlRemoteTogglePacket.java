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

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class CruiseControlRemoteTogglePacket {

    private final String linkType;
    private final class_2338 blockPos;
    private final String trainId;
    private final String dimension;

    public CruiseControlRemoteTogglePacket(String linkType, class_2338 blockPos, String trainId, String dimension) {
        this.linkType = linkType;
        this.blockPos = blockPos;
        this.trainId = trainId;
        this.dimension = dimension;
    }

    public static void encode(CruiseControlRemoteTogglePacket packet, class_2540 buf) {
        buf.method_10814(packet.linkType);
        buf.method_10807(packet.blockPos);
        buf.method_10814(packet.trainId);
        buf.method_10814(packet.dimension);
    }

    public static CruiseControlRemoteTogglePacket decode(class_2540 buf) {
        return new CruiseControlRemoteTogglePacket(
            buf.method_19772(),
            buf.method_10811(),
            buf.method_19772(),
            buf.method_19772()
        );
    }

    public static void handle(class_3222 player, CruiseControlRemoteTogglePacket packet) {
        class_1799 remote = findRemoteInHands(player);
        if (remote == null) return;

        if ("world".equals(packet.linkType)) {

            player.method_7353(
                class_2561.method_43471("message.railwaysuntold.cruise_control_remote.not_on_train"),
                true
            );
            return;
        }

        if (!"train".equals(packet.linkType)) return;

        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) return;

        UUID trainId;
        try {
            trainId = UUID.fromString(packet.trainId);
        } catch (IllegalArgumentException e) {
            return;
        }

        Train train = Create.RAILWAYS.trains.get(trainId);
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

            float configuredSpeed = 0;
            boolean manualMode = false;
            if (info.comp_1343() != null) {
                configuredSpeed = info.comp_1343().method_10583("ConfiguredSpeed");
                manualMode = info.comp_1343().method_10577("ManualMode");
            }

            if (manualMode) {
                player.method_7353(
                    class_2561.method_43471("message.railwaysuntold.cruise_control.not_train"),
                    true
                );
                return;
            }

            CruiseControlMovingInteraction.startTrainStatic(cce, player, configuredSpeed);

            boolean nowEngaged = CruiseControlManager.isEngaged(train.id);
            CruiseControlRemoteItem.updateRemoteActiveState(player, train.id, nowEngaged);

            if (CruiseControlManager.isEngaged(train.id) && CruiseControlRemoteItem.isStopWhenOffTrain(remote)) {
                CruiseControlManager.registerStopWhenOffTrain(train.id, player.method_5667());
            }

            return;
        }

        player.method_7353(
            class_2561.method_43471("message.railwaysuntold.cruise_control_remote.link_broken"),
            true
        );
        CruiseControlRemoteItem.clearLink(remote);
    }

    private static class_1799 findRemoteInHands(class_3222 player) {
        class_1799 main = player.method_6047();
        if (main.method_7909() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(main)) {
            return main;
        }
        class_1799 off = player.method_6079();
        if (off.method_7909() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(off)) {
            return off;
        }
        return null;
    }
}
