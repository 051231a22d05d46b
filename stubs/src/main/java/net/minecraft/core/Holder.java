// Stand-in for Minecraft's Holder: a registry value with its key. Holds only what Railways Untold calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default java.util.Optional<ResourceKey<T>> unwrapKey() { return java.util.Optional.empty(); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default boolean is(net.minecraft.resources.ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    /** Whether the value is in the tag of its registry. */
    default boolean is(net.minecraft.tags.TagKey<T> tag) { return tags().anyMatch(tag::equals); }

    default java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() { return java.util.stream.Stream.empty(); }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public java.util.Optional<ResourceKey<T>> unwrapKey() { return java.util.Optional.of(key); }

        @Override
        @SuppressWarnings("unchecked")
        public java.util.stream.Stream<net.minecraft.tags.TagKey<T>> tags() {
            Registry<T> registry = (Registry<T>) Registry.byLocation(key.registry());
            return registry == null ? java.util.stream.Stream.empty() : registry.getTags(value);
        }
    }
}
