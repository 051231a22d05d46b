// Stand-in for Minecraft's Player. Holds only what Railways Untold calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level) {
        super(level);
    }

    public Abilities getAbilities() { return abilities; }

    public Inventory getInventory() { return inventory; }
}
