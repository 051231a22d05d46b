// Stand-in for Minecraft's HolderLookup (with Provider, handed to saved data). Holds only what Railways Untold calls.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    java.util.stream.Stream<Holder.Reference<T>> listElements();

    interface Provider {
        /** The registry's lookup; the stand-in server's RegistryAccess answers for the registries it holds. */
        default <T> RegistryLookup<T> lookupOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key) {
            throw new IllegalStateException("Registry " + key.location() + " not found");
        }
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
        net.minecraft.resources.ResourceKey<? extends Registry<? extends T>> key();
    }
}
