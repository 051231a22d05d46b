// Stand-in for Minecraft's block-state Property. Holds only what Railways Untold calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Equality here is object identity, unlike Minecraft's properties, which also compare name and
 * value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String valueName) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(valueName)).findFirst();
    }

    @Override
    public String toString() { return name; }
}
