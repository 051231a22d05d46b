// Stand-in for Minecraft's ChunkAccess: a 16x16 column of blocks kept in 16-high sections (a palette per chunk),
// with heightmaps that follow placed blocks, block entities and the structure starts and references of the chunk.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final LevelHeightAccessor heightAccessor;
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Short> paletteIndex = new HashMap<>();
    private final short[][] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structureReferences = new LinkedHashMap<>();
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.heightAccessor = heightAccessor;
        this.sections = new short[heightAccessor.getHeight() >> 4][];
        paletteId(Blocks.AIR.defaultBlockState());
        for (Heightmap.Types t : Heightmap.Types.values()) heightmaps.put(t, new Heightmap(this, t));
    }

    public ChunkPos getPos() { return chunkPos; }

    @Override
    public int getHeight() { return heightAccessor.getHeight(); }

    @Override
    public int getMinBuildHeight() { return heightAccessor.getMinBuildHeight(); }

    private short paletteId(BlockState state) {
        Short id = paletteIndex.get(state);
        if (id == null) {
            id = (short) palette.size();
            palette.add(state);
            paletteIndex.put(state, id);
        }
        return id;
    }

    /** The block at local x and z (0..15) and world y. */
    public synchronized BlockState getBlockState(int x, int y, int z) {
        // Outside the build height this gives void air, while Minecraft's LevelChunk gives plain
        // air there.
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        short[] section = sections[getSectionIndex(y)];
        return section == null ? palette.get(0) : palette.get(section[(y & 15) << 8 | z << 4 | x]);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    /** Sets a block, updates the heightmaps; returns the previous block, or null when nothing changed. */
    @Nullable
    public synchronized BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int x = pos.getX() & 15, y = pos.getY(), z = pos.getZ() & 15;
        if (isOutsideBuildHeight(y)) return null;
        int si = getSectionIndex(y);
        if (sections[si] == null) {
            if (state.isAir()) return null;
            sections[si] = new short[4096];
        }
        int i = (y & 15) << 8 | z << 4 | x;
        BlockState old = palette.get(sections[si][i]);
        if (old == state) return null;
        sections[si][i] = paletteId(state);
        for (Heightmap h : heightmaps.values()) h.update(x, y, z, state);
        unsaved = true;
        return old;
    }

    /** Recomputes the heightmaps from the blocks (after generation). */
    protected void primeHeightmaps() {
        int top = getMinBuildHeight() - 1;
        for (int si = sections.length - 1; si >= 0; si--) {
            if (sections[si] != null) {
                top = getMinBuildHeight() + si * 16 + 15;
                break;
            }
        }
        for (Heightmap h : heightmaps.values()) h.prime(top);
    }

    /** The first free y above the top block of the kind, at local or world x and z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos pos) {
        if (blockEntities.remove(pos) != null) unsaved = true;
    }

    @Nullable
    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }

    /**
     * Unlike Minecraft, storing a start here does not mark the chunk unsaved.
     */
    public void setStartForStructure(Structure structure, StructureStart start) { structureStarts.put(structure, start); }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        // Unlike Minecraft, adding a reference here does not mark the chunk unsaved.
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }

    /** Writes the blocks as the chunk's palette and its non-empty 16-high sections (indices into the palette). */
    public synchronized void writeBlocks(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag paletteTag = new net.minecraft.nbt.ListTag();
        palette.forEach(state -> paletteTag.add(net.minecraft.nbt.NbtUtils.writeBlockState(state)));
        tag.put("Palette", paletteTag);
        net.minecraft.nbt.ListTag sectionsTag = new net.minecraft.nbt.ListTag();
        for (int si = 0; si < sections.length; si++) {
            if (sections[si] == null) continue;
            int[] blocks = new int[4096];
            for (int i = 0; i < 4096; i++) blocks[i] = sections[si][i];
            net.minecraft.nbt.CompoundTag section = new net.minecraft.nbt.CompoundTag();
            section.putInt("Index", si);
            section.putIntArray("Blocks", blocks);
            sectionsTag.add(section);
        }
        tag.put("Sections", sectionsTag);
    }

    /** Reads the blocks writeBlocks wrote and primes the heightmaps from them. */
    public synchronized void readBlocks(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag paletteTag = tag.getList("Palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
        short[] ids = new short[paletteTag.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = paletteId(net.minecraft.nbt.NbtUtils.readBlockState(
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
        }
        net.minecraft.nbt.ListTag sectionsTag = tag.getList("Sections", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int s = 0; s < sectionsTag.size(); s++) {
            net.minecraft.nbt.CompoundTag section = sectionsTag.getCompound(s);
            int si = section.getInt("Index");
            int[] blocks = section.getIntArray("Blocks");
            if (si < 0 || si >= sections.length || blocks.length != 4096) continue;
            sections[si] = new short[4096];
            for (int i = 0; i < 4096; i++) sections[si][i] = ids[blocks[i]];
        }
        primeHeightmaps();
    }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isUnsaved() { return unsaved; }
}
