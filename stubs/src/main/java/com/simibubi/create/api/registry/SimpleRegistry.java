// Stand-in for Create's SimpleRegistry: values (behaviours) registered per key (block), directly or through
// providers asked in turn. Holds only what Railways Untold calls.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface SimpleRegistry<K, V> {

    /** Registers a value for a key; a key can be registered only once. */
    void register(K key, V value);

    /** Adds a provider, asked (newest first) for keys with no value registered directly. */
    void registerProvider(Provider<K, V> provider);

    /** The value registered for the key, else the first a provider gives, else null. */
    @Nullable
    V get(K key);

    /** The value for the state's block. */
    @Nullable
    V get(BlockState state);

    static <K, V> SimpleRegistry<K, V> create() {
        return new Impl<>();
    }

    /** Gives values for keys not registered directly. */
    @FunctionalInterface
    interface Provider<K, V> {
        @Nullable
        V get(K key);

        /** The value for every block in the tag. */
        static <V> Provider<Block, V> forBlockTag(TagKey<Block> tag, V value) {
            return block -> BuiltInRegistries.BLOCK.isInTag(tag, block) ? value : null;
        }
    }

    /** The registry itself. */
    final class Impl<K, V> implements SimpleRegistry<K, V> {
        private final Map<K, V> registrations = new HashMap<>();
        private final List<Provider<K, V>> providers = new ArrayList<>();

        @Override
        public synchronized void register(K key, V value) {
            if (registrations.containsKey(key)) {
                throw new IllegalArgumentException("Key already registered: " + key);
            }
            registrations.put(key, value);
        }

        @Override
        public synchronized void registerProvider(Provider<K, V> provider) {
            providers.add(0, provider);
        }

        @Override
        @Nullable
        public synchronized V get(K key) {
            V value = registrations.get(key);
            if (value != null) return value;
            for (Provider<K, V> provider : providers) {
                value = provider.get(key);
                if (value != null) return value;
            }
            return null;
        }

        @Override
        @Nullable
        @SuppressWarnings("unchecked")
        public V get(BlockState state) {
            return get((K) state.getBlock());
        }
    }
}
