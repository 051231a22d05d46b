package com.prilevik.railwaysuntold.worldgen.planner.noise;

import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;

import javax.annotation.Nullable;

/**
 * An exact segment path compiled for one leg of a coarse route (or, with no leg, for a
 * local manoeuvre such as a diagonal recovery exit).
 */
public record PrecisionRoute(@Nullable CoarseRoute.CoarseSegment coarseSegment, PlannedPath path) {}
