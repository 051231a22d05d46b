// Stand-in for Architectury's RegistrySupplier. Holds only what Railways Untold calls.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registry entry known by id before it is registered; {@link #get()} answers once it is. */
public interface RegistrySupplier<T> extends Supplier<T> {
    ResourceLocation getId();

    /** The registered value; throws when the entry is not registered yet. */
    @Override
    T get();
}
