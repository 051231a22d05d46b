// Stand-in for Minecraft's HolderLookup (with Provider, handed to saved data). Holds only what Railways Untold calls.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {
    }
}
