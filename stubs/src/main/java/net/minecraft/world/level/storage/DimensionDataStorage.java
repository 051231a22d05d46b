// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, kept in memory and written as gzip NBT
// files (data/<name>.dat) in the level's folder when there is one. Holds only what Railways Untold calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    @Nullable
    private final Path dataFolder;

    public DimensionDataStorage(@Nullable Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag stored = read(name);
            data = stored != null ? load.apply(stored) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return computeIfAbsent(tag -> factory.deserializer().apply(tag, null), factory.constructor(), name);
    }

    @Nullable
    private CompoundTag read(String name) {
        if (dataFolder == null) return null;
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.exists(file)) return null;
        try {
            return NbtIo.readCompressed(file.toFile()).getCompound("data");
        } catch (IOException e) {
            // A bad file throws here, while Minecraft logs the error and creates fresh data
            // instead.
            throw new IllegalStateException("Could not read saved data " + file, e);
        }
    }

    /** Writes every dirty SavedData to its file, as the server does when it saves. */
    public void save() {
        if (dataFolder == null) return;
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            // The root gets no DataVersion entry, unlike Minecraft's saved data files.
            root.put("data", data.save(new CompoundTag()));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, dataFolder.resolve(name + ".dat").toFile());
            } catch (IOException e) {
                // A failed write throws here, while Minecraft only logs it.
                throw new IllegalStateException("Could not save data " + name, e);
            }
            data.setDirty(false);
        });
    }
}
