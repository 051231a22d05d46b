package com.prilevik.railwaysuntold.blocks.core;

import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteOpenGuiPacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteTogglePacket;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;
import com.prilevik.railwaysuntold.network.ModNetworking;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public class CruiseControlRemoteItem extends class_1792 {

    public CruiseControlRemoteItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 entity, int slotId, boolean isSelected) {
        if (level.method_8608()) return;

        // Only check every 20 ticks (1 second)
        if (level.method_8510() % 20 != 0) return;

        // Only check active train-linked remotes
        if (!isActive(stack)) return;
        if (!"train".equals(getLinkType(stack))) return;

        UUID trainId = getTrainId(stack);
        if (trainId == null || !CruiseControlManager.isEngaged(trainId)) {
            setActive(stack, false);
        }
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 level = context.method_8045();
        class_2338 pos = context.method_8037();
        class_1657 player = context.method_8036();

        if (player == null) return class_1269.field_5811;

        class_1799 stack = context.method_8041();
        class_2680 state = level.method_8320(pos);

        if (!player.method_5715() && state.method_26204() instanceof CruiseControlBlock) {
            if (!level.method_8608()) {
                linkToWorld(stack, pos, level);
                player.method_7353(
                        class_2561.method_43471("message.railwaysuntold.cruise_control_remote.linked"), true);
            }
            return class_1269.method_29236(level.method_8608());
        }

        if (player.method_5715() && isLinked(stack)) {
            if (level.method_8608()) {
                sendOpenGuiPacket(stack);
            }
            return class_1269.method_29236(level.method_8608());
        }

        return class_1269.field_5811;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 usedHand) {
        class_1799 stack = player.method_5998(usedHand);

        if (!isLinked(stack)) {
            if (!level.method_8608()) {
                player.method_7353(
                        class_2561.method_43471("message.railwaysuntold.cruise_control_remote.not_linked"), true);
            }
            return class_1271.method_22431(stack);
        }

        if (player.method_5715()) {
            if (level.method_8608()) {
                sendOpenGuiPacket(stack);
            }
            return class_1271.method_29237(stack, level.method_8608());
        }

        if (level.method_8608()) {
            sendTogglePacket(stack);
        }
        return class_1271.method_29237(stack, level.method_8608());
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 level, List<class_2561> tooltipComponents, class_1836 tooltipFlag) {
        super.method_7851(stack, level, tooltipComponents, tooltipFlag);

        if (!isLinked(stack)) {
            tooltipComponents.add(
                    class_2561.method_43471("item.railwaysuntold.cruise_control_remote.tooltip.not_linked"));
            return;
        }

        String linkType = getLinkType(stack);
        if ("world".equals(linkType)) {
            class_2338 pos = getWorldPos(stack);
            if (pos != null) {
                tooltipComponents.add(class_2561.method_43469(
                        "item.railwaysuntold.cruise_control_remote.tooltip.linked_world",
                        pos.method_10263(), pos.method_10264(), pos.method_10260()));
            }
        } else if ("train".equals(linkType)) {
            tooltipComponents.add(class_2561.method_43471(
                    "item.railwaysuntold.cruise_control_remote.tooltip.linked_train"));
        }

        if (isStopWhenOffTrain(stack)) {
            tooltipComponents.add(class_2561.method_43471(
                    "gui.railwaysuntold.cruise_control.stop_when_off_on"));
        }
    }

    public static boolean isLinked(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        return tag != null && tag.method_10545("LinkType");
    }

    public static String getLinkType(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag == null) return "";
        return tag.method_10558("LinkType");
    }

    @Nullable
    public static UUID getTrainId(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag != null && tag.method_10545("TrainId")) {
            try {
                return UUID.fromString(tag.method_10558("TrainId"));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    public static class_2338 getWorldPos(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag != null && tag.method_10545("LinkX")) {
            return new class_2338(
                    tag.method_10550("LinkX"),
                    tag.method_10550("LinkY"),
                    tag.method_10550("LinkZ"));
        }
        return null;
    }

    public static String getWorldDimension(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag == null) return "";
        return tag.method_10558("LinkDim");
    }

    @Nullable
    public static class_2338 getLocalPos(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag != null && tag.method_10545("LocalX")) {
            return new class_2338(
                    tag.method_10550("LocalX"),
                    tag.method_10550("LocalY"),
                    tag.method_10550("LocalZ"));
        }
        return null;
    }

    public static boolean isActive(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        return tag != null && tag.method_10577("Active");
    }

    public static void setActive(class_1799 stack, boolean active) {
        stack.method_7948().method_10556("Active", active);
    }

    public static void updateRemoteActiveState(class_3222 player, UUID trainId, boolean active) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 slot = player.method_31548().method_5438(i);
            if (slot.method_7909() instanceof CruiseControlRemoteItem && "train".equals(getLinkType(slot))) {
                UUID remoteTrainId = getTrainId(slot);
                if (trainId.equals(remoteTrainId)) {
                    setActive(slot, active);
                }
            }
        }
    }

    public static boolean isStopWhenOffTrain(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        return tag != null && tag.method_10577("StopWhenOffTrain");
    }

    public static void setStopWhenOffTrain(class_1799 stack, boolean value) {
        stack.method_7948().method_10556("StopWhenOffTrain", value);
    }

    // --- Setters ---

    public static void linkToWorld(class_1799 stack, class_2338 pos, class_1937 level) {
        class_2487 tag = stack.method_7948();
        tag.method_10582("LinkType", "world");
        tag.method_10569("LinkX", pos.method_10263());
        tag.method_10569("LinkY", pos.method_10264());
        tag.method_10569("LinkZ", pos.method_10260());
        tag.method_10582("LinkDim", level.method_27983().method_29177().toString());
        tag.method_10551("TrainId");
        tag.method_10551("LocalX");
        tag.method_10551("LocalY");
        tag.method_10551("LocalZ");
    }

    public static void linkToTrain(class_1799 stack, UUID trainId, class_2338 localPos) {
        class_2487 tag = stack.method_7948();
        tag.method_10582("LinkType", "train");
        tag.method_10582("TrainId", trainId.toString());
        tag.method_10569("LocalX", localPos.method_10263());
        tag.method_10569("LocalY", localPos.method_10264());
        tag.method_10569("LocalZ", localPos.method_10260());
        tag.method_10551("LinkX");
        tag.method_10551("LinkY");
        tag.method_10551("LinkZ");
        tag.method_10551("LinkDim");
    }

    public static void clearLink(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        if (tag != null) {
            tag.method_10551("LinkType");
            tag.method_10551("LinkX");
            tag.method_10551("LinkY");
            tag.method_10551("LinkZ");
            tag.method_10551("LinkDim");
            tag.method_10551("TrainId");
            tag.method_10551("LocalX");
            tag.method_10551("LocalY");
            tag.method_10551("LocalZ");
        }
    }

    private static void sendTogglePacket(class_1799 stack) {
        String linkType = getLinkType(stack);
        String trainId = "";
        String dimension = "";
        class_2338 pos;

        if ("world".equals(linkType)) {
            pos = getWorldPos(stack);
            dimension = getWorldDimension(stack);
            if (pos == null) return;
        } else if ("train".equals(linkType)) {
            UUID tid = getTrainId(stack);
            pos = getLocalPos(stack);
            if (tid == null || pos == null) return;
            trainId = tid.toString();
        } else {
            return;
        }

        ModNetworking.sendCruiseControlRemoteToggleToServer(
                new CruiseControlRemoteTogglePacket(linkType, pos, trainId, dimension));
    }

    private static void sendOpenGuiPacket(class_1799 stack) {
        String linkType = getLinkType(stack);
        String trainId = "";
        String dimension = "";
        class_2338 pos;

        if ("world".equals(linkType)) {
            pos = getWorldPos(stack);
            dimension = getWorldDimension(stack);
            if (pos == null) return;
        } else if ("train".equals(linkType)) {
            UUID tid = getTrainId(stack);
            pos = getLocalPos(stack);
            if (tid == null || pos == null) return;
            trainId = tid.toString();
        } else {
            return;
        }

        ModNetworking.sendCruiseControlRemoteOpenGuiToServer(
                new CruiseControlRemoteOpenGuiPacket(linkType, pos, trainId, dimension));
    }
}
