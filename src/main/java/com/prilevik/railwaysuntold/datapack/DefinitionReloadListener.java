package com.prilevik.railwaysuntold.datapack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * A datapack reload listener reading every {@code data/<namespace>/<folder>/**.json} into one
 * definition each (id {@code <namespace>:<path without folder and .json>}). A file that can't be read
 * or parsed is reported (logged and kept in {@link #getLoadErrors()}) and skipped; the others load.
 * The definitions are swapped in whole once the reload applies.
 */
public abstract class DefinitionReloadListener<T> implements PreparableReloadListener {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final String folder;
    private final String logTag;
    /**
     * Volatile and replaced whole in apply, so a reader on another thread sees either the old map
     * or the new one, never a mix.
     */
    private volatile Map<ResourceLocation, T> definitions = Map.of();
    private volatile List<String> loadErrors = List.of();

    protected DefinitionReloadListener(String folder, String logTag) {
        this.folder = folder;
        this.logTag = logTag;
    }

    /** Turns one file into a definition; throws (with the reason) when the file is not a valid one. */
    protected abstract T parse(ResourceLocation id, JsonObject json, ResourceManager manager) throws Exception;

    /** Runs on the game thread after new definitions are in place. */
    protected void onApplied() {
    }

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                          ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                          Executor backgroundExecutor, Executor gameExecutor) {
        // Parsing runs on the background executor. The barrier holds every listener until all have
        // prepared, and apply then runs on the game thread.
        return CompletableFuture.supplyAsync(() -> prepare(manager), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(this::apply, gameExecutor);
    }

    /** Reads and parses every definition file; the failures are listed in the result. */
    Prepared<T> prepare(ResourceManager manager) {
        // Keeps the order listResources returns. pickWeighted walks the values in this order, so
        // the same random and files give the same pick.
        Map<ResourceLocation, T> loaded = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Resource> file
                : manager.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            // Drops the folder, its slash and the extension:
            // "station_definitions/coast/small.json" in namespace "foo" becomes "foo:coast/small".
            ResourceLocation id = new ResourceLocation(file.getKey().getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                if (!json.isJsonObject()) throw new IllegalArgumentException("not a JSON object");
                loaded.put(id, parse(id, json.getAsJsonObject(), manager));
            } catch (Exception e) {
                String error = file.getKey() + ": " + e.getMessage();
                LOGGER.error("[{}] Skipping invalid definition {}", logTag, error);
                errors.add(error);
            }
        }
        return new Prepared<>(loaded, errors);
    }

    void apply(Prepared<T> prepared) {
        // A reload that finds no files leaves an empty map, so definitions from earlier packs do
        // not linger.
        definitions = Collections.unmodifiableMap(prepared.definitions());
        loadErrors = List.copyOf(prepared.errors());
        LOGGER.info("[{}] Loaded {} definitions ({} invalid)", logTag, definitions.size(), loadErrors.size());
        onApplied();
    }

    /** The loaded definitions by id, in id order. */
    public Map<ResourceLocation, T> getDefinitions() {
        return definitions;
    }

    /** What was wrong with the files skipped at the last reload. */
    public List<String> getLoadErrors() {
        return loadErrors;
    }

    record Prepared<T>(Map<ResourceLocation, T> definitions, List<String> errors) {}

    // ===== Helpers for the definitions =====

    /** A weighted random pick among the definitions; null when there are none. */
    @Nullable
    protected T pickWeighted(RandomSource random, ToIntFunction<T> weight) {
        int total = 0;
        // Negative weights count as zero. A definition of weight zero is loaded but never picked.
        for (T definition : definitions.values()) total += Math.max(0, weight.applyAsInt(definition));
        if (total <= 0) return null;
        // Weights 3, 0 and 1 give a total of 4. Rolls 0 to 2 pick the first definition, and roll 3
        // picks the third.
        int roll = random.nextInt(total);
        for (T definition : definitions.values()) {
            roll -= Math.max(0, weight.applyAsInt(definition));
            if (roll < 0) return definition;
        }
        return null;
    }

    /** A required string field. */
    protected static String requireString(JsonObject json, String field) {
        // Any primitive passes, so a number or boolean is taken as its text.
        if (!json.has(field) || !json.get(field).isJsonPrimitive()) {
            throw new IllegalArgumentException("missing string field '" + field + "'");
        }
        return json.get(field).getAsString();
    }

    /** A station or event structure named by a definition's {@code structure}, read and validated. */
    protected record Structure(ResourceLocation id, NbtSchematicLoader.LoadedSchematic schematic,
                               SchematicValidator.SchematicValidationResult validation) {}

    protected static Structure readValidatedStructure(JsonObject json, ResourceManager manager) throws IOException {
        // The id must name the file in full, with the folder and ".nbt". A malformed id throws and
        // the file is skipped.
        ResourceLocation structure = new ResourceLocation(requireString(json, "structure"));
        NbtSchematicLoader.LoadedSchematic schematic =
                NbtSchematicLoader.parseStructureTemplateNbt(readStructure(manager, structure), structure.toString());
        if (schematic == null) throw new IllegalArgumentException(structure + " is not a structure template");
        SchematicValidator.SchematicValidationResult validation = SchematicValidator.validate(schematic);
        if (!validation.valid) throw new IllegalArgumentException(structure + ": " + validation.errorMessage);
        return new Structure(structure, schematic, validation);
    }

    /** An int field with a default. */
    protected static int intOr(JsonObject json, String field, int fallback) {
        // A present but non-numeric value throws, which skips the whole definition rather than
        // using the fallback.
        return json.has(field) ? json.get(field).getAsInt() : fallback;
    }

    /**
     * Reads a structure file (gzip NBT) of the datapacks by its full id, e.g.
     * {@code railwaysuntold:structure/starting_station.nbt}.
     */
    protected static CompoundTag readStructure(ResourceManager manager, ResourceLocation id) throws IOException {
        Optional<Resource> resource = manager.getResource(id);
        // A missing file becomes an IOException, so it is reported like an unreadable one.
        if (resource.isEmpty()) throw new IOException("structure file " + id + " not found");
        try (InputStream in = resource.get().open()) {
            return NbtIo.readCompressed(in);
        }
    }
}
