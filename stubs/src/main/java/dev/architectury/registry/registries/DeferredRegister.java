// Stand-in for Architectury's DeferredRegister. Holds only what Railways Untold calls.
package dev.architectury.registry.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Entries of one mod for one game registry, collected by {@link #register(String, Supplier)} and
 * put into the game's registry, in order, by {@link #register()}.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<Registry<T>> key;
    private final List<Entry<T, ? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String id, Supplier<? extends R> supplier) {
        return register(new ResourceLocation(modId, id), supplier);
    }

    public <R extends T> RegistrySupplier<R> register(ResourceLocation id, Supplier<? extends R> supplier) {
        Entry<T, R> entry = new Entry<>(id, supplier);
        entries.add(entry);
        if (registered) {
            entry.registerInto(registryFor(key));
        }
        return entry;
    }

    /** Registers every entry collected so far, and every later one as it is added. */
    public void register() {
        if (registered) {
            throw new IllegalStateException("Cannot register a deferred register twice");
        }
        registered = true;
        Registry<T> registry = registryFor(key);
        for (Entry<T, ? extends T> entry : entries) {
            entry.registerInto(registry);
        }
    }

    /** The game's registry with this key, found among {@link BuiltInRegistries}. */
    @SuppressWarnings("unchecked")
    private static <T> Registry<T> registryFor(ResourceKey<Registry<T>> key) {
        // Only registries held in static fields of BuiltInRegistries are found here, so any other
        // registry key throws in this stub; Architectury reaches registries through its registrar
        // manager instead.
        for (Field field : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Registry.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Registry<?> registry = (Registry<?>) field.get(null);
                if (registry != null && key.equals(registry.key())) {
                    return (Registry<T>) registry;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No game registry " + key.location());
    }

    private static final class Entry<T, R extends T> implements RegistrySupplier<R> {
        private final ResourceLocation id;
        private final Supplier<? extends R> supplier;
        private R value;

        Entry(ResourceLocation id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        void registerInto(Registry<T> registry) {
            R created = supplier.get();
            Registry.register(registry, id, created);
            value = created;
        }

        @Override
        public ResourceLocation getId() {
            return id;
        }

        @Override
        public R get() {
            if (value == null) {
                throw new NullPointerException("Registry Object not present: " + id);
            }
            return value;
        }
    }
}
