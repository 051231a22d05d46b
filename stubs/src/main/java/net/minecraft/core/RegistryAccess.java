// Stand-in for Minecraft's RegistryAccess: the registries a server holds (biomes, structures, structure sets).
// Holds only what Railways Untold calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess(Registry<?>... registries) {
        for (Registry<?> r : registries) this.registries.put(r.key().location(), r);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.get(key.location()));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registryOrThrow(key).asRegistryLookup();
    }
}
