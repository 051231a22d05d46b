// Stand-in for Minecraft's ServerLevel. Holds only what Railways Untold calls.
package net.minecraft.server.level;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage;

    /** A level whose saved data lives in dataFolder (in memory only when it is null). */
    public ServerLevel(@Nullable Path dataFolder) {
        super(false);
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
