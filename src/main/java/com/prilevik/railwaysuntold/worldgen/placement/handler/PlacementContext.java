package com.prilevik.railwaysuntold.worldgen.placement.handler;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * What a placement step works with: the level, the generation settings, and (for a head's own
 * placement) the head and the decision being carried out. Companion and other ownerless work
 * runs with neither.
 */
public record PlacementContext(ServerLevel level, RailwaysUntoldConfig config,
                               @Nullable TrackExpansionHead head, @Nullable PlacementDecision decision) {

    /** Context for a head carrying out {@code decision}. */
    public static PlacementContext forHead(ServerLevel level, RailwaysUntoldConfig config,
                                           TrackExpansionHead head, PlacementDecision decision) {
        return new PlacementContext(level, config, head, decision);
    }

    /** Context for work not driven by a head's decision (e.g. queued companion track). */
    public static PlacementContext detached(ServerLevel level, @Nullable RailwaysUntoldConfig config) {
        return new PlacementContext(level, config != null ? config : RailwaysUntoldConfig.getDefault(), null, null);
    }

    /** The owning head's id, or null when detached. */
    @Nullable
    public UUID headId() {
        return head != null ? head.getHeadId() : null;
    }
}
