// Stand-in for Minecraft's LivingEntity. Holds only what Railways Untold calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft, sleeping here neither marks the bed occupied nor stops movement, and waking
 * leaves the entity where it lay.
 */
public abstract class LivingEntity extends Entity {
    private net.minecraft.world.item.ItemStack mainHand = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack offHand = net.minecraft.world.item.ItemStack.EMPTY;

    protected LivingEntity(Level level) {
        super(level);
    }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return mainHand; }

    @javax.annotation.Nullable
    private net.minecraft.core.BlockPos sleepingPos;

    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return java.util.Optional.ofNullable(sleepingPos); }

    public void setSleepingPos(net.minecraft.core.BlockPos pos) { this.sleepingPos = pos; }

    public void clearSleepingPos() { this.sleepingPos = null; }

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down in the bed at the position. */
    public void startSleeping(net.minecraft.core.BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setPose(Pose.SLEEPING);
        setSleepingPos(pos);
    }

    public void stopSleeping() {
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() { return offHand; }
}
