// Stand-in for Minecraft's LevelHeightAccessor: the vertical build range. Holds only what Railways Untold calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    default boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default int getSectionIndex(int y) { return (y >> 4) - (getMinBuildHeight() >> 4); }
}
