// Stand-in for Create's TrackMaterial: what a track is made of; edges of different materials never merge.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TrackMaterial {
    private static final Map<ResourceLocation, TrackMaterial> ALL = new LinkedHashMap<>();

    public static final TrackMaterial ANDESITE = new TrackMaterial(new ResourceLocation("create", "andesite"));

    public final ResourceLocation id;

    private TrackMaterial(ResourceLocation id) {
        this.id = id;
        ALL.put(id, this);
    }

    /** The material with this id, or andesite for an unknown one. */
    public static TrackMaterial fromId(ResourceLocation id) {
        return ALL.getOrDefault(id, ANDESITE);
    }

    @Override
    public String toString() { return id.toString(); }
}
