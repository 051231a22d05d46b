package com.prilevik.railwaysuntold.datapack;

import com.google.gson.JsonObject;
import com.prilevik.railwaysuntold.worldgen.train.CustomTrainLoader;
import com.prilevik.railwaysuntold.worldgen.train.TrainSchematicValidator;
import com.prilevik.railwaysuntold.worldgen.train.TrainValidationData;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * Starting-train definitions from datapacks ({@code data/<namespace>/train_definitions/*.json}):
 * {@code {"structure": "<namespace>:structure/<file>.nbt", "weight": 1}}. The structure is validated
 * as a train ({@link TrainSchematicValidator}) when the datapacks load; an invalid one is reported and
 * left out. A custom train from the config folder ({@link CustomTrainLoader}) replaces them all.
 */
public final class TrainDefinitionLoader extends DefinitionReloadListener<TrainDefinitionLoader.TrainDefinition> {

    public static final TrainDefinitionLoader INSTANCE = new TrainDefinitionLoader();

    /** A loaded train definition with its carriages. */
    public record TrainDefinition(ResourceLocation id, ResourceLocation structure, int weight,
                                  TrainValidationData.ValidationResult train) {}

    private TrainDefinitionLoader() {
        super("train_definitions", "TRAIN-DEFS");
    }

    @Override
    protected TrainDefinition parse(ResourceLocation id, JsonObject json, ResourceManager manager) throws Exception {
        ResourceLocation structure = new ResourceLocation(requireString(json, "structure"));
        TrainValidationData.ValidationResult train =
                TrainSchematicValidator.loadAndValidateFlexible(readStructure(manager, structure), Direction.SOUTH);
        if (!train.valid) throw new IllegalArgumentException(structure + ": " + train.errorMessage);
        return new TrainDefinition(id, structure, intOr(json, "weight", 1), train);
    }

    /** A reload re-reads the custom train too, when it is next needed. */
    @Override
    protected void onApplied() {
        CustomTrainLoader.clearCache();
    }

    /**
     * The starting train: the valid custom train if one is configured, else a weighted pick among the
     * definitions; null when there is none.
     */
    @Nullable
    public TrainValidationData.ValidationResult selectTrain(RandomSource random) {
        CustomTrainLoader.initialize();
        if (CustomTrainLoader.isUsingCustomTrain()) {
            return CustomTrainLoader.getCustomValidation();
        }
        TrainDefinition definition = pickWeighted(random, TrainDefinition::weight);
        return definition == null ? null : definition.train();
    }
}
