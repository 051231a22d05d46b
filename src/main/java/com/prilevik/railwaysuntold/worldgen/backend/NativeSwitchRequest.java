package com.prilevik.railwaysuntold.worldgen.backend;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Backend-neutral request for a native branching switch.
 */
public record NativeSwitchRequest(
        BlockPos origin,
        Direction throughDirection,
        Direction branchDirection,
        int radius,
        @Nullable UUID parentHeadId,
        @Nullable UUID branchHeadId
) {}
