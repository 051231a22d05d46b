package com.prilevik.railwaysuntold.datapack;

import com.prilevik.railwaysuntold.RailwaysUntold;

import net.minecraft.resources.ResourceLocation;

/**
 * The settings that hold in one biome once the datapacks' biome settings are merged: the bridge's
 * decking, railing and pier structures, its deck half-width and the pier's deck row (what
 * {@code BridgeStyle} builds a bridge from).
 */
public final class ResolvedBiomeSettings {

    /** The built-in bridge (the same one as {@code BridgeStyle.FALLBACK}). */
    public static final ResolvedBiomeSettings DEFAULTS = new ResolvedBiomeSettings(
            RailwaysUntold.id("structure/bridge_cross_section.nbt"),
            RailwaysUntold.id("structure/bridge_railing.nbt"),
            RailwaysUntold.id("structure/bridge_pillar.nbt"),
            3.0, 0);

    /**
     * All fields are final and set once, and the class only hands them out.
     */
    private final ResourceLocation bridgeDeckingNbt;
    private final ResourceLocation bridgeRailingNbt;
    private final ResourceLocation bridgePierNbt;
    private final double bridgeHalfWidth;
    private final int bridgePillarDeckRow;

    /**
     * Nothing is checked here; the half-width and deck row are stored as given. The built-in
     * bridge uses 3.0 and 0.
     */
    public ResolvedBiomeSettings(ResourceLocation bridgeDeckingNbt, ResourceLocation bridgeRailingNbt,
                                 ResourceLocation bridgePierNbt, double bridgeHalfWidth, int bridgePillarDeckRow) {
        this.bridgeDeckingNbt = bridgeDeckingNbt;
        this.bridgeRailingNbt = bridgeRailingNbt;
        this.bridgePierNbt = bridgePierNbt;
        this.bridgeHalfWidth = bridgeHalfWidth;
        this.bridgePillarDeckRow = bridgePillarDeckRow;
    }

    public ResourceLocation getBridgeDeckingNbt() {
        return bridgeDeckingNbt;
    }

    public ResourceLocation getBridgeRailingNbt() {
        return bridgeRailingNbt;
    }

    public ResourceLocation getBridgePierNbt() {
        return bridgePierNbt;
    }

    public double getBridgeHalfWidth() {
        return bridgeHalfWidth;
    }

    public int getBridgePillarDeckRow() {
        return bridgePillarDeckRow;
    }
}
