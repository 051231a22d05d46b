package com.prilevik.railwaysuntold.worldgen.placement.support;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** What a deck pass reports back to the orchestrator: the column centers that may carry piers. */
record DeckResult(List<DeckResult.PierSite> pierSites) {

    /** One deck column center that may carry a support column. */
    record PierSite(Vec3 pos, Vec3 tangent) {}

    DeckResult {
        // The copy keeps this record unchanged when the caller's list later grows; null sites are
        // rejected.
        pierSites = List.copyOf(pierSites);
    }
}
