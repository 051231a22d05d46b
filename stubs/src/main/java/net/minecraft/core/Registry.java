// Stand-in for Minecraft's Registry: ids to values, with tag membership. Holds only what Railways Untold calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    @Nullable
    private final ResourceLocation defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
        BY_LOCATION.put(key.location(), this);
    }

    private static final Map<ResourceLocation, Registry<?>> BY_LOCATION = new java.util.concurrent.ConcurrentHashMap<>();

    /** The registry created under that registry id (how holders find their tags). */
    @Nullable
    public static Registry<?> byLocation(ResourceLocation registryId) { return BY_LOCATION.get(registryId); }

    @Nullable
    public T get(@Nullable ResourceKey<T> key) { return key == null ? null : byId.get(key.location()); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.location())).map(v -> new Holder.Reference<>(key, v));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key.location() + ": " + key));
    }

    public Stream<Holder.Reference<T>> holders() {
        return byId.entrySet().stream().map(e -> new Holder.Reference<>(ResourceKey.create(key, e.getKey()), e.getValue()));
    }

    /** This registry as a lookup listing its elements. */
    public HolderLookup.RegistryLookup<T> asRegistryLookup() {
        Registry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
        };
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** The value under the id, or the registry's default value (as a defaulted registry answers). */
    @Nullable
    public T get(@Nullable ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    /** The value's id, or the default id for a value not registered. */
    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override
    public java.util.Iterator<T> iterator() { return byId.values().iterator(); }

    /** This registry as a HolderGetter, looking values up by key. */
    public HolderGetter<T> asLookup() {
        return key -> Optional.ofNullable(byId.get(key.location())).map(v -> new Holder.Reference<>(key, v));
    }

    /** Adds values to a tag (the stand-in host's replacement for tag data files). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).addAll(java.util.List.of(values));
    }

    /** The tags holding the value. */
    public Stream<TagKey<T>> getTags(T value) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }
}
