// Stand-in for Minecraft's ClientLevel: the level as the client sees it. In single player in one process the client
// sees the integrated server's level: the same chunks, blocks, entities, dimension and biomes, but from the client
// side (isClientSide), so items and blocks used there take their client path. Holds only what the stand-in host
// needs to give Railways Untold's client code a client-side level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final Level serverLevel;

    /** The client's view of the integrated server's level. */
    public ClientLevel(Level serverLevel) {
        super(true);
        this.serverLevel = serverLevel;
    }

    @Override
    public ChunkSource getChunkSource() { return serverLevel.getChunkSource(); }

    @Override
    public ResourceKey<Level> dimension() { return serverLevel.dimension(); }

    @Override
    public DimensionType dimensionType() { return serverLevel.dimensionType(); }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return serverLevel.getBiome(pos); }

    @Override
    public long getSeed() { return ((LevelAccessor) serverLevel).getSeed(); }

    /** The entities the client tracks are the server's. */
    @Override
    public Entity getEntity(int id) { return serverLevel.getEntity(id); }

    @Override
    public long getGameTime() { return serverLevel.getGameTime(); }
}
