package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.datapack.BiomeSettingsLoader;
import com.prilevik.railwaysuntold.datapack.ResolvedBiomeSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Resolved bridge building blocks (deck/railing/pier NBTs + deck half-width + pillar deck row) for a
 * placement, resolved per-biome via {@link ResolvedBiomeSettings}.
 */
record BridgeStyle(ResourceLocation deckingNbtId, ResourceLocation railingNbtId, ResourceLocation pierNbtId,
                   double deckHalfWidth, int pillarDeckRow) {

    /**
     * Built-in schematic ids used only by FALLBACK; resolve() takes all five fields from the biome
     * settings instead.
     */
    private static final ResourceLocation FALLBACK_DECKING_ID =
            ResourceLocation.fromNamespaceAndPath("railwaysuntold", "structure/bridge_cross_section.nbt");
    private static final ResourceLocation FALLBACK_PIER_ID =
            ResourceLocation.fromNamespaceAndPath("railwaysuntold", "structure/bridge_pillar.nbt");
    private static final ResourceLocation FALLBACK_RAILING_ID =
            ResourceLocation.fromNamespaceAndPath("railwaysuntold", "structure/bridge_railing.nbt");

    /** Deck footprint half-width of the built-in bridge. */
    private static final double FALLBACK_DECK_HALF_WIDTH = 3.0;

    /** The built-in bridge style. */
    static final BridgeStyle FALLBACK = new BridgeStyle(
            FALLBACK_DECKING_ID, FALLBACK_RAILING_ID, FALLBACK_PIER_ID, FALLBACK_DECK_HALF_WIDTH, 0);

    /**
     * Resolves the bridge style for the biome at {@code referencePos}.
     */
    static BridgeStyle resolve(ServerLevel level, BlockPos referencePos) {
        // A single biome lookup at this position decides every field. The returned style stays
        // fixed along a placement unless the caller resolves again at another position.
        ResolvedBiomeSettings settings = BiomeSettingsLoader.INSTANCE.resolve(level.getBiome(referencePos));
        return new BridgeStyle(
                settings.getBridgeDeckingNbt(),
                settings.getBridgeRailingNbt(),
                settings.getBridgePierNbt(),
                settings.getBridgeHalfWidth(),
                settings.getBridgePillarDeckRow());
    }

}
