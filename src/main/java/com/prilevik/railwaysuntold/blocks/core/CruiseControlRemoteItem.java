/*
 * A handheld remote that keeps one link in its stack NBT, of type "world" (a block position plus
 * dimension) or "train" (a train UUID plus a local position), along with Active and
 * StopWhenOffTrain flags. Clicking a cruise control block without sneaking stores a world link.
 * While linked, a plain use sends a toggle packet from the client, and a sneaking use sends an
 * open-GUI packet; the server acts on these packets, not in the item methods. Once per second on
 * the server, a train-linked remote that is active is switched off if the manager reports its
 * train as no longer engaged.
 */
package com.prilevik.railwaysuntold.blocks.core;

import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteOpenGuiPacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteTogglePacket;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;
import com.prilevik.railwaysuntold.network.ModNetworking;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class CruiseControlRemoteItem extends Item {

    public CruiseControlRemoteItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (level.isClientSide()) return;

        // Only check every 20 ticks (1 second)
        if (level.getGameTime() % 20 != 0) return;

        // Only check active train-linked remotes
        if (!isActive(stack)) return;
        // World links are never deactivated here. Only train links have an engagement check.
        if (!"train".equals(getLinkType(stack))) return;

        UUID trainId = getTrainId(stack);
        // A missing or unparseable TrainId counts as not engaged, so the remote is set inactive.
        if (trainId == null || !CruiseControlManager.isEngaged(trainId)) {
            setActive(stack, false);
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();

        // Without a player there is no sneak state to test and no one to message, so the click
        // passes.
        if (player == null) return InteractionResult.PASS;

        ItemStack stack = context.getItemInHand();
        BlockState state = level.getBlockState(pos);

        // Sneaking skips relinking. This lets an already-linked remote open its GUI while pointing
        // at a cruise control block.
        if (!player.isShiftKeyDown() && state.getBlock() instanceof CruiseControlBlock) {
            if (!level.isClientSide()) {
                linkToWorld(stack, pos, level);
                player.displayClientMessage(
                        Component.translatable("message.railwaysuntold.cruise_control_remote.linked"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (player.isShiftKeyDown() && isLinked(stack)) {
            // Only the client sends the request. The server side just returns CONSUME and relies
            // on the packet.
            if (level.isClientSide()) {
                sendOpenGuiPacket(stack);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);

        // An unlinked remote fails on both sides. The message is shown once, from the server.
        if (!isLinked(stack)) {
            if (!level.isClientSide()) {
                player.displayClientMessage(
                        Component.translatable("message.railwaysuntold.cruise_control_remote.not_linked"), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        if (player.isShiftKeyDown()) {
            if (level.isClientSide()) {
                sendOpenGuiPacket(stack);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        // The toggle request also leaves from the client only. The server half of this call does
        // nothing but report success.
        if (level.isClientSide()) {
            sendTogglePacket(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, level, tooltipComponents, tooltipFlag);

        if (!isLinked(stack)) {
            tooltipComponents.add(
                    Component.translatable("item.railwaysuntold.cruise_control_remote.tooltip.not_linked"));
            return;
        }

        String linkType = getLinkType(stack);
        // A world link whose LinkX is absent shows no location line. A link type other than world
        // or train shows no link line, but the stop flag line can still appear.
        if ("world".equals(linkType)) {
            BlockPos pos = getWorldPos(stack);
            if (pos != null) {
                tooltipComponents.add(Component.translatable(
                        "item.railwaysuntold.cruise_control_remote.tooltip.linked_world",
                        pos.getX(), pos.getY(), pos.getZ()));
            }
        } else if ("train".equals(linkType)) {
            tooltipComponents.add(Component.translatable(
                    "item.railwaysuntold.cruise_control_remote.tooltip.linked_train"));
        }

        if (isStopWhenOffTrain(stack)) {
            tooltipComponents.add(Component.translatable(
                    "gui.railwaysuntold.cruise_control.stop_when_off_on"));
        }
    }

    /**
     * A stack counts as linked as soon as a LinkType key exists, whatever its value. clearLink
     * removes this key to unlink.
     */
    public static boolean isLinked(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        return tag != null && tag.contains("LinkType");
    }

    /**
     * Gives an empty string when there is no tag or no key, which is why callers put the constant
     * on the left of equals.
     */
    public static String getLinkType(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag == null) return "";
        return tag.getString("LinkType");
    }

    @Nullable
    public static UUID getTrainId(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag != null && tag.contains("TrainId")) {
            try {
                // A stored string that is not a valid UUID yields null instead of an exception.
                return UUID.fromString(tag.getString("TrainId"));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    public static BlockPos getWorldPos(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        // Only LinkX is tested. A missing LinkY or LinkZ reads as 0, because CompoundTag.getInt
        // returns 0 for absent keys.
        if (tag != null && tag.contains("LinkX")) {
            return new BlockPos(
                    tag.getInt("LinkX"),
                    tag.getInt("LinkY"),
                    tag.getInt("LinkZ"));
        }
        return null;
    }

    public static String getWorldDimension(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag == null) return "";
        return tag.getString("LinkDim");
    }

    @Nullable
    public static BlockPos getLocalPos(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag != null && tag.contains("LocalX")) {
            return new BlockPos(
                    tag.getInt("LocalX"),
                    tag.getInt("LocalY"),
                    tag.getInt("LocalZ"));
        }
        return null;
    }

    public static boolean isActive(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        // A missing tag or key reads as false.
        return tag != null && tag.getBoolean("Active");
    }

    public static void setActive(ItemStack stack, boolean active) {
        stack.getOrCreateTag().putBoolean("Active", active);
    }

    public static void updateRemoteActiveState(ServerPlayer player, UUID trainId, boolean active) {
        // Walks every inventory slot and sets the flag on every remote linked to that train, so
        // several copies of the same link stay in step. A remote with an invalid TrainId gets
        // null, which never equals trainId.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack slot = player.getInventory().getItem(i);
            if (slot.getItem() instanceof CruiseControlRemoteItem && "train".equals(getLinkType(slot))) {
                UUID remoteTrainId = getTrainId(slot);
                if (trainId.equals(remoteTrainId)) {
                    setActive(slot, active);
                }
            }
        }
    }

    public static boolean isStopWhenOffTrain(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        return tag != null && tag.getBoolean("StopWhenOffTrain");
    }

    public static void setStopWhenOffTrain(ItemStack stack, boolean value) {
        stack.getOrCreateTag().putBoolean("StopWhenOffTrain", value);
    }

    // --- Setters ---

    public static void linkToWorld(ItemStack stack, BlockPos pos, Level level) {
        // Writes the world fields and deletes the train fields, so a stack never keeps fields of
        // both link types. Active and StopWhenOffTrain are left as they were.
        CompoundTag tag = stack.getOrCreateTag();
        tag.putString("LinkType", "world");
        tag.putInt("LinkX", pos.getX());
        tag.putInt("LinkY", pos.getY());
        tag.putInt("LinkZ", pos.getZ());
        // The dimension is stored as its key's location string, which getWorldDimension returns
        // unchanged.
        tag.putString("LinkDim", level.dimension().location().toString());
        tag.remove("TrainId");
        tag.remove("LocalX");
        tag.remove("LocalY");
        tag.remove("LocalZ");
    }

    public static void linkToTrain(ItemStack stack, UUID trainId, BlockPos localPos) {
        // Mirrors linkToWorld: sets the train fields and deletes the world fields. The local
        // position is stored exactly as given.
        CompoundTag tag = stack.getOrCreateTag();
        tag.putString("LinkType", "train");
        tag.putString("TrainId", trainId.toString());
        tag.putInt("LocalX", localPos.getX());
        tag.putInt("LocalY", localPos.getY());
        tag.putInt("LocalZ", localPos.getZ());
        tag.remove("LinkX");
        tag.remove("LinkY");
        tag.remove("LinkZ");
        tag.remove("LinkDim");
    }

    /**
     * Removes every link key but keeps Active and StopWhenOffTrain. With no tag there is nothing
     * to clear.
     */
    public static void clearLink(ItemStack stack) {
        CompoundTag tag = stack.getTag();
        if (tag != null) {
            tag.remove("LinkType");
            tag.remove("LinkX");
            tag.remove("LinkY");
            tag.remove("LinkZ");
            tag.remove("LinkDim");
            tag.remove("TrainId");
            tag.remove("LocalX");
            tag.remove("LocalY");
            tag.remove("LocalZ");
        }
    }

    /**
     * A world link sends its block position and dimension with an empty train id. A train link
     * sends its local position and train id with an empty dimension. If a needed field is missing,
     * or the link type is unknown, no packet is sent.
     */
    private static void sendTogglePacket(ItemStack stack) {
        String linkType = getLinkType(stack);
        String trainId = "";
        String dimension = "";
        BlockPos pos;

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

    /**
     * Chooses its fields exactly as sendTogglePacket does. Both must agree on what each link type
     * fills in.
     */
    private static void sendOpenGuiPacket(ItemStack stack) {
        String linkType = getLinkType(stack);
        String trainId = "";
        String dimension = "";
        BlockPos pos;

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
