// Stand-in for Minecraft's Entity. Holds only what Railways Untold calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public abstract class Entity {
    protected final RandomSource random = RandomSource.create();
    private final UUID uuid = UUID.randomUUID();
    private Level level;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public RandomSource getRandom() { return random; }
}
