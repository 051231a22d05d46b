package com.prilevik.railwaysuntold.datapack;

import com.google.gson.JsonObject;
import com.prilevik.railwaysuntold.worldgen.event.CustomEventLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicValidator;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * Event definitions from datapacks ({@code data/<namespace>/event_definitions/*.json}):
 * {@code {"structure": "<namespace>:structure/<file>.nbt", "weight": 1}}, structures met along the
 * generated track. The structure is read and validated like a station ({@link SchematicValidator}) when
 * the datapacks load; an invalid one is reported and left out. The config folder's event structures
 * ({@link CustomEventLoader}) come on top of them.
 */
public final class EventDefinitionLoader extends DefinitionReloadListener<EventDefinitionLoader.EventDefinition> {

    public static final EventDefinitionLoader INSTANCE = new EventDefinitionLoader();

    /** A loaded event definition. */
    public record EventDefinition(ResourceLocation id, ResourceLocation structure, int weight,
                                  NbtSchematicLoader.LoadedSchematic schematic,
                                  SchematicValidator.SchematicValidationResult validation) {}

    private EventDefinitionLoader() {
        super("event_definitions", "EVENT-DEFS");
    }

    @Override
    protected EventDefinition parse(ResourceLocation id, JsonObject json, ResourceManager manager) throws Exception {
        Structure structure = readValidatedStructure(json, manager);
        return new EventDefinition(id, structure.id(), intOr(json, "weight", 1), structure.schematic(), structure.validation());
    }

    /**
     * The event structure for a stretch of track: one of the config folder's (when custom events are on and
     * there are any), else a weighted pick among the definitions; null when there is none.
     */
    @Nullable
    public CustomEventLoader.ValidatedEventSchematic selectEvent(RandomSource random) {
        CustomEventLoader.initialize();
        if (CustomEventLoader.hasValidEvents()) return CustomEventLoader.getRandomEvent(new Random(random.nextLong()));
        EventDefinition definition = pickWeighted(random, EventDefinition::weight);
        return definition == null ? null : new CustomEventLoader.ValidatedEventSchematic(
                definition.structure().toString(), definition.schematic(), definition.validation());
    }

    /** A reload re-reads the config folder's event structures too, when they are next needed. */
    @Override
    protected void onApplied() {
        CustomEventLoader.clearCache();
    }
}
