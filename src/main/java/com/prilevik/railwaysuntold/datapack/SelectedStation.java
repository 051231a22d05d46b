package com.prilevik.railwaysuntold.datapack;

import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicValidator;

import net.minecraft.resources.ResourceLocation;

/**
 * The station picked for the starting track: a datapack station definition or the custom station
 * from the config folder ({@code custom} true), with its structure and its validated track run.
 */
public record SelectedStation(ResourceLocation id, NbtSchematicLoader.LoadedSchematic schematic,
                              SchematicValidator.SchematicValidationResult validation, boolean custom) {

    /** Blocks of track the station's run covers. */
    public int trackLength() {
        return validation.trackLength();
    }
}
