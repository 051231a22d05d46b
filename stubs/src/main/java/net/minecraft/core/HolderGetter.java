// Stand-in for Minecraft's HolderGetter: looks registry values up by key. Holds only what Railways Untold calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
