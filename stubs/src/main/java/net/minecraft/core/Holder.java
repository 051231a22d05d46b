// Stand-in for Minecraft's Holder: a registry value with its key. Holds only what Railways Untold calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {}
}
