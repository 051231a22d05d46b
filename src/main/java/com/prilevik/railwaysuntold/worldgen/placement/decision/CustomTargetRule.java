/*
 * Placement rule that, for a head with a custom target, passes the head and the context's start,
 * direction, scan and level to the custom target approach and returns its result unchanged.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CustomTargetApproachDecider;

import java.util.Optional;

/**
 * Handles heads that have a custom target by delegating to the custom target approach.
 * Priority 30.
 */
public class CustomTargetRule implements PlacementRule {

    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        TrackExpansionHead head = context.head();

        // Heads without a custom target get an empty Optional, so this rule makes no decision for
        // them.
        if (!head.hasCustomTarget()) {
            return Optional.empty();
        }

        return CustomTargetApproachDecider.tryApproach(
                head, context.start(), context.direction(), context.scan(), context.level());
    }

    @Override
    public String getName() {
        return "CustomTarget";
    }

    @Override
    public int getPriority() {
        // Fixed priority value.
        return 30;
    }
}
