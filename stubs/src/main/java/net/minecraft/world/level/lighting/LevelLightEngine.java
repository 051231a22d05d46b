// Stand-in for Minecraft's LevelLightEngine: light is not computed here; positions asked to be re-lit are queued
// and counted when the updates run. Holds only what Railways Untold calls.
package net.minecraft.world.level.lighting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    private final Set<BlockPos> pending = ConcurrentHashMap.newKeySet();

    /**
     * Only queued here; Minecraft's engine also recomputes the light.
     */
    public void checkBlock(BlockPos pos) { pending.add(pos.immutable()); }

}
