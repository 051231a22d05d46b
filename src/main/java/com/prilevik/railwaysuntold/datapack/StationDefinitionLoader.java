package com.prilevik.railwaysuntold.datapack;

import com.google.gson.JsonObject;
import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicValidator;
import com.prilevik.railwaysuntold.worldgen.station.CustomStationLoader;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * Station definitions from datapacks ({@code data/<namespace>/station_definitions/*.json}):
 * {@code {"structure": "<namespace>:structure/<file>.nbt", "weight": 1}}. The structure is read and
 * validated when the datapacks load; an invalid one is reported and left out. A custom station from
 * the config folder ({@link CustomStationLoader}) replaces them all.
 */
public final class StationDefinitionLoader extends DefinitionReloadListener<StationDefinitionLoader.StationDefinition> {

    /**
     * The single listener instance; selectStation reads the definitions it last applied.
     */
    public static final StationDefinitionLoader INSTANCE = new StationDefinitionLoader();

    /** A loaded station definition. */
    public record StationDefinition(ResourceLocation id, ResourceLocation structure, int weight,
                                    NbtSchematicLoader.LoadedSchematic schematic,
                                    SchematicValidator.SchematicValidationResult validation) {}

    private StationDefinitionLoader() {
        super("station_definitions", "STATION-DEFS");
    }

    @Override
    protected StationDefinition parse(ResourceLocation id, JsonObject json, ResourceManager manager) throws Exception {
        Structure structure = readValidatedStructure(json, manager);
        // Weight defaults to 1 when absent. Zero or negative keeps the definition loaded, but it
        // is never picked.
        return new StationDefinition(id, structure.id(), intOr(json, "weight", 1), structure.schematic(), structure.validation());
    }

    /** A reload re-reads the custom station too, when it is next needed. */
    @Override
    protected void onApplied() {
        // Runs on the game thread after the new definitions are swapped in.
        CustomStationLoader.clearCache();
    }

    /**
     * The station for a starting track: the valid custom station if one is configured, else a weighted
     * pick among the definitions; null when there is none.
     */
    @Nullable
    public SelectedStation selectStation(RandomSource random) {
        // Called on every selection, before the custom station is checked.
        CustomStationLoader.initialize();
        if (CustomStationLoader.isUsingCustomStation()) {
            // A custom station always wins over the datapack definitions. It carries the fixed id
            // and the true flag.
            return new SelectedStation(RailwaysUntold.id("custom_station"),
                    CustomStationLoader.getCustomSchematic(), CustomStationLoader.getCustomValidation(), true);
        }
        StationDefinition definition = pickWeighted(random, StationDefinition::weight);
        return definition == null ? null
                : new SelectedStation(definition.id(), definition.schematic(), definition.validation(), false);
    }
}
