// Stand-in for Minecraft's Level. Holds only what Railways Untold calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public abstract class Level {
    private final boolean clientSide;
    /** Level events (sounds and particles) played, as {type, x, y, z, data}; nothing renders them here. */
    private final List<int[]> levelEvents = new ArrayList<>();

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() { return clientSide; }

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvents.add(new int[] {type, pos.getX(), pos.getY(), pos.getZ(), data});
    }

    public List<int[]> getLevelEvents() { return levelEvents; }
}
