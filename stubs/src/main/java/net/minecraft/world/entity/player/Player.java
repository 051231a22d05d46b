// Stand-in for Minecraft's Player. Holds only what Railways Untold calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    /** The menu the player has open. */
    @javax.annotation.Nullable
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level) {
        super(level);
    }

    public Abilities getAbilities() { return abilities; }

    public Inventory getInventory() { return inventory; }

    /** A player's hands are slots of their inventory: the selected hotbar slot and the offhand slot. */
    @Override
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return inventory.getItem(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        inventory.setItem(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND); }

    @Override
    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND); }

    private final java.util.List<net.minecraft.network.chat.Component> shownMessages = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Shows the message (chat or action bar) to the player; kept, as nothing displays it. */
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) { shownMessages.add(message); }

    public java.util.List<net.minecraft.network.chat.Component> getShownMessages() { return shownMessages; }

    /** Why a player could not sleep. */
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
}
