package com.prilevik.railwaysuntold.blocks.network;

import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public class CruiseControlRemoteStopTogglePacket {

    private final boolean stopWhenOffTrain;

    public CruiseControlRemoteStopTogglePacket(boolean stopWhenOffTrain) {
        this.stopWhenOffTrain = stopWhenOffTrain;
    }

    public static void encode(CruiseControlRemoteStopTogglePacket packet, class_2540 buf) {
        buf.writeBoolean(packet.stopWhenOffTrain);
    }

    public static CruiseControlRemoteStopTogglePacket decode(class_2540 buf) {
        return new CruiseControlRemoteStopTogglePacket(buf.readBoolean());
    }

    public static void handle(class_3222 player, CruiseControlRemoteStopTogglePacket packet) {

        class_1799 remote = findRemoteInInventory(player);
        if (remote == null) return;

        CruiseControlRemoteItem.setStopWhenOffTrain(remote, packet.stopWhenOffTrain);

        if (packet.stopWhenOffTrain && "train".equals(CruiseControlRemoteItem.getLinkType(remote))) {
            UUID trainId = CruiseControlRemoteItem.getTrainId(remote);
            if (trainId != null && CruiseControlManager.isEngaged(trainId)) {
                CruiseControlManager.registerStopWhenOffTrain(trainId, player.method_5667());
            }
        }

        if (!packet.stopWhenOffTrain && "train".equals(CruiseControlRemoteItem.getLinkType(remote))) {
            UUID trainId = CruiseControlRemoteItem.getTrainId(remote);
            if (trainId != null) {
                CruiseControlManager.unregisterStopWhenOffTrain(trainId);
            }
        }
    }

    private static class_1799 findRemoteInInventory(class_3222 player) {
        class_1799 main = player.method_6047();
        if (main.method_7909() instanceof CruiseControlRemoteItem) return main;
        class_1799 off = player.method_6079();
        if (off.method_7909() instanceof CruiseControlRemoteItem) return off;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 slot = player.method_31548().method_5438(i);
            if (slot.method_7909() instanceof CruiseControlRemoteItem) return slot;
        }
        return null;
    }
}
