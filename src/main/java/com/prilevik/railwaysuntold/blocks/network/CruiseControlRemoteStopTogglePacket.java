/*
 * Stores a new stop-when-off-train setting on the player's first linked remote and, for train
 * links, keeps CruiseControlManager's registration in step with it. The remote is searched in the
 * main hand, then the off-hand, then inventory slots in index order. Turning the flag on registers
 * the player against the train only while cruise control is engaged. Turning it off unregisters
 * the train whether or not cruise control is engaged.
 */
package com.prilevik.railwaysuntold.blocks.network;

import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class CruiseControlRemoteStopTogglePacket {

    private final boolean stopWhenOffTrain;

    public CruiseControlRemoteStopTogglePacket(boolean stopWhenOffTrain) {
        this.stopWhenOffTrain = stopWhenOffTrain;
    }

    public static void encode(CruiseControlRemoteStopTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.stopWhenOffTrain);
    }

    public static CruiseControlRemoteStopTogglePacket decode(FriendlyByteBuf buf) {
        return new CruiseControlRemoteStopTogglePacket(buf.readBoolean());
    }

    /**
     * If no linked remote is found anywhere, the packet is dropped and nothing is stored.
     */
    public static void handle(ServerPlayer player, CruiseControlRemoteStopTogglePacket packet) {

        ItemStack remote = findRemoteInInventory(player);
        if (remote == null) return;

        // The flag is written to the stack before any manager change, so it is kept even when no
        // registration follows.
        CruiseControlRemoteItem.setStopWhenOffTrain(remote, packet.stopWhenOffTrain);

        // The registration is keyed by train id and records this player's UUID.
        if (packet.stopWhenOffTrain && "train".equals(CruiseControlRemoteItem.getLinkType(remote))) {
            UUID trainId = CruiseControlRemoteItem.getTrainId(remote);
            if (trainId != null && CruiseControlManager.isEngaged(trainId)) {
                CruiseControlManager.registerStopWhenOffTrain(trainId, player.getUUID());
            }
        }

        if (!packet.stopWhenOffTrain && "train".equals(CruiseControlRemoteItem.getLinkType(remote))) {
            UUID trainId = CruiseControlRemoteItem.getTrainId(remote);
            if (trainId != null) {
                CruiseControlManager.unregisterStopWhenOffTrain(trainId);
            }
        }
    }

    /**
     * Returns null when no linked remote exists. The hands are checked first so a held remote wins
     * over copies elsewhere in the inventory.
     */
    private static ItemStack findRemoteInInventory(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(main)) return main;
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(off)) return off;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack slot = player.getInventory().getItem(i);
            if (slot.getItem() instanceof CruiseControlRemoteItem && CruiseControlRemoteItem.isLinked(slot)) return slot;
        }
        return null;
    }
}
