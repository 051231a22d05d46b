package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import java.util.Optional;

/**
 * Decides whether a {@link DeciderContext} warrants a specific structure.
 */
public interface PlacementRule {

    /**
     * Returns the decision this rule proposes for the context, or empty if it doesn't qualify.
     */
    Optional<PlacementDecision> decide(DeciderContext context);

    /**
     * A name identifying this rule.
     *
     * @return the rule's name
     */
    String getName();

    /**
     * Evaluation order: the orchestrator asks rules with lower values first; the first rule that
     * decides wins.
     *
     * @return the rule's priority
     */
    int getPriority();
}
