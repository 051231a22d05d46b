package com.prilevik.railwaysuntold.worldgen.integration.railway;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.track.ITrackBlock;

import dev.architectury.platform.Platform;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

/**
 * Compatibility with Steam 'n' Rails (mod id {@code railways}), the Create add-on that adds track
 * of other materials and gauges. At server start its track blocks are collected, so generated
 * track meeting them treats them as track (collisions, clearing, graph repair).
 */
public final class RailwayModCompat {

    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String MOD_ID = "railways";

    private static volatile Set<Block> compatTracks = Set.of();

    private RailwayModCompat() {}

    /** Collects Steam 'n' Rails' track blocks when the mod is loaded (none otherwise). */
    public static void initialize() {
        if (!Platform.isModLoaded(MOD_ID)) {
            compatTracks = Set.of();
            return;
        }
        Set<Block> tracks = new HashSet<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block instanceof ITrackBlock && MOD_ID.equals(BuiltInRegistries.BLOCK.getKey(block).getNamespace())) {
                tracks.add(block);
            }
        }
        compatTracks = Set.copyOf(tracks);
        LOGGER.info("[RAILWAY-COMPAT] Steam 'n' Rails detected: {} of its track blocks count as track", tracks.size());
    }

    /** Whether the block is Steam 'n' Rails track collected by {@link #initialize()}. */
    public static boolean isCompatTrack(Block block) {
        return compatTracks.contains(block);
    }
}
