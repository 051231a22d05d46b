package com.prilevik.railwaysuntold.datapack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Per-biome settings from datapacks ({@code data/<namespace>/biome_settings/*.json}). A file lists the
 * biomes it applies to ({@code "biomes": ["minecraft:desert", "#minecraft:is_badlands"]}; no list: every
 * biome) and any of {@code bridge_decking_nbt}, {@code bridge_railing_nbt}, {@code bridge_pier_nbt}
 * (structure ids), {@code bridge_half_width}, {@code bridge_pillar_deck_row}. For a biome, each value
 * comes from the most specific file setting it: one naming the biome, else one naming a tag it is in,
 * else one for every biome, else {@link ResolvedBiomeSettings#DEFAULTS}; among equals the later id wins.
 */
public final class BiomeSettingsLoader extends DefinitionReloadListener<BiomeSettingsLoader.BiomeSettings> {

    public static final BiomeSettingsLoader INSTANCE = new BiomeSettingsLoader();

    /** One file: the biomes and tags it names (both empty: every biome) and the values it sets (null: unset). */
    public record BiomeSettings(List<ResourceLocation> biomes, List<ResourceLocation> tags,
                                @Nullable ResourceLocation bridgeDeckingNbt, @Nullable ResourceLocation bridgeRailingNbt,
                                @Nullable ResourceLocation bridgePierNbt, @Nullable Double bridgeHalfWidth,
                                @Nullable Integer bridgePillarDeckRow) {

        /** 0: does not apply; 1: every biome; 2: through a tag; 3: names the biome. */
        int specificity(Holder<Biome> biome) {
            if (biomes.isEmpty() && tags.isEmpty()) return 1;
            for (ResourceLocation id : biomes) {
                if (biome.is(id)) return 3;
            }
            for (ResourceLocation tag : tags) {
                if (biome.is(TagKey.create(Registries.BIOME, tag))) return 2;
            }
            return 0;
        }
    }

    private BiomeSettingsLoader() {
        super("biome_settings", "BIOME-SETTINGS");
    }

    @Override
    protected BiomeSettings parse(ResourceLocation id, JsonObject json, ResourceManager manager) {
        List<ResourceLocation> biomes = new ArrayList<>();
        List<ResourceLocation> tags = new ArrayList<>();
        if (json.has("biomes")) {
            JsonArray list = json.getAsJsonArray("biomes");
            for (JsonElement entry : list) {
                String name = entry.getAsString();
                if (name.startsWith("#")) tags.add(new ResourceLocation(name.substring(1)));
                else biomes.add(new ResourceLocation(name));
            }
            if (biomes.isEmpty() && tags.isEmpty()) throw new IllegalArgumentException("'biomes' is empty");
        }
        return new BiomeSettings(biomes, tags,
                json.has("bridge_decking_nbt") ? new ResourceLocation(json.get("bridge_decking_nbt").getAsString()) : null,
                json.has("bridge_railing_nbt") ? new ResourceLocation(json.get("bridge_railing_nbt").getAsString()) : null,
                json.has("bridge_pier_nbt") ? new ResourceLocation(json.get("bridge_pier_nbt").getAsString()) : null,
                json.has("bridge_half_width") ? json.get("bridge_half_width").getAsDouble() : null,
                json.has("bridge_pillar_deck_row") ? json.get("bridge_pillar_deck_row").getAsInt() : null);
    }

    /** The settings holding in {@code biome}; never null. */
    public ResolvedBiomeSettings resolve(Holder<Biome> biome) {
        ResolvedBiomeSettings d = ResolvedBiomeSettings.DEFAULTS;
        ResourceLocation decking = d.getBridgeDeckingNbt();
        ResourceLocation railing = d.getBridgeRailingNbt();
        ResourceLocation pier = d.getBridgePierNbt();
        double halfWidth = d.getBridgeHalfWidth();
        int deckRow = d.getBridgePillarDeckRow();
        for (int level = 1; level <= 3; level++) {
            for (BiomeSettings settings : getDefinitions().values()) {
                if (settings.specificity(biome) != level) continue;
                if (settings.bridgeDeckingNbt() != null) decking = settings.bridgeDeckingNbt();
                if (settings.bridgeRailingNbt() != null) railing = settings.bridgeRailingNbt();
                if (settings.bridgePierNbt() != null) pier = settings.bridgePierNbt();
                if (settings.bridgeHalfWidth() != null) halfWidth = settings.bridgeHalfWidth();
                if (settings.bridgePillarDeckRow() != null) deckRow = settings.bridgePillarDeckRow();
            }
        }
        return new ResolvedBiomeSettings(decking, railing, pier, halfWidth, deckRow);
    }
}
