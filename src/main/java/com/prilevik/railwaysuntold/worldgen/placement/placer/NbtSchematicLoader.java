/*
 * Turns a vanilla structure-template compound into a LoadedSchematic. parseStructureTemplateNbt
 * checks the size triple and picks a palette, then resolves each palette entry to a block state.
 * It writes each entry of the blocks list into a flat array and collects its optional nbt compound
 * under the same local position. Callers only read the result: getBlock answers air for any cell
 * the template left unset or any position outside the box, so consumers can scan the whole
 * width×height×length without bounds checks of their own. Bad input returns null with a warning
 * rather than throwing.
 */
package com.prilevik.railwaysuntold.worldgen.placement.placer;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Reads vanilla structure-template NBT ({@code size}, {@code palette} or {@code palettes},
 * {@code blocks}) into a dense block grid plus the block-entity tags by local position.
 */
public final class NbtSchematicLoader {

    private static final Logger LOGGER = LogUtils.getLogger();

    private NbtSchematicLoader() {
    }

    /** A parsed schematic: {@code width} along X, {@code height} along Y, {@code length} along Z. */
    public static final class LoadedSchematic {
        private final String name;
        private final int width;
        private final int height;
        private final int length;
        /**
         * Flat grid of width*height*length cells laid out by index(); cells that no block entry
         * filled stay null.
         */
        private final BlockState[] blocks;
        private final Map<BlockPos, CompoundTag> blockEntities;

        LoadedSchematic(String name, int width, int height, int length, BlockState[] blocks,
                        Map<BlockPos, CompoundTag> blockEntities) {
            this.name = name;
            this.width = width;
            this.height = height;
            this.length = length;
            this.blocks = blocks;
            // Wrapped unmodifiable, so callers of getBlockEntities cannot change the stored map
            // through it.
            this.blockEntities = Collections.unmodifiableMap(blockEntities);
        }

        public String getName() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getLength() {
            return length;
        }

        /** The state at a local position; air for empty or out-of-range positions. */
        public BlockState getBlock(int x, int y, int z) {
            if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
                return Blocks.AIR.defaultBlockState();
            }
            BlockState state = blocks[index(x, y, z)];
            // Null cells are positions the template's blocks list never named, and they read as
            // air.
            return state != null ? state : Blocks.AIR.defaultBlockState();
        }

        /** Block-entity tags keyed by local position. */
        public Map<BlockPos, CompoundTag> getBlockEntities() {
            return blockEntities;
        }

        private int index(int x, int y, int z) {
            // Y outermost, then Z, then X: with width 4 and length 3, (x=1, y=2, z=1) maps to
            // (2*3+1)*4+1 = 29. The parser uses the same formula when filling the grid.
            return (y * length + z) * width + x;
        }
    }

    /**
     * Parses structure-template NBT. Returns null (and logs why) when the tag has no valid size,
     * palette or block list.
     */
    @Nullable
    public static LoadedSchematic parseStructureTemplateNbt(CompoundTag nbt, String name) {
        // Both lists are required, and a null tag is reported the same way.
        if (nbt == null || !nbt.contains("size", Tag.TAG_LIST) || !nbt.contains("blocks", Tag.TAG_LIST)) {
            LOGGER.warn("[SCHEMATIC] {} is not a structure template (no size/blocks)", name);
            return null;
        }
        // Read as an int list whose three values are width (X), height (Y) and length (Z).
        ListTag size = nbt.getList("size", Tag.TAG_INT);
        if (size.size() != 3) {
            LOGGER.warn("[SCHEMATIC] {} has a malformed size", name);
            return null;
        }
        int width = size.getInt(0);
        int height = size.getInt(1);
        int length = size.getInt(2);
        if (width <= 0 || height <= 0 || length <= 0) {
            LOGGER.warn("[SCHEMATIC] {} has an empty size {}x{}x{}", name, width, height, length);
            return null;
        }
        ListTag paletteTag;
        if (nbt.contains("palette", Tag.TAG_LIST)) {
            paletteTag = nbt.getList("palette", Tag.TAG_COMPOUND);
        } else if (nbt.contains("palettes", Tag.TAG_LIST) && !nbt.getList("palettes", Tag.TAG_LIST).isEmpty()) {
            paletteTag = (ListTag) nbt.getList("palettes", Tag.TAG_LIST).get(0);
        } else {
            LOGGER.warn("[SCHEMATIC] {} has no palette", name);
            return null;
        }
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) {
            // Each entry is resolved against the block registry, and index i matches the "state"
            // number that entries in the blocks list refer to.
            palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i));
        }

        BlockState[] grid = new BlockState[width * height * length];
        Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        ListTag blocks = nbt.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            int stateIndex = entry.getInt("state");
            // An entry whose position is not three ints, or whose state index falls outside the
            // palette, is dropped silently rather than failing the whole template.
            if (pos.size() != 3 || stateIndex < 0 || stateIndex >= palette.length) {
                continue;
            }
            int x = pos.getInt(0);
            int y = pos.getInt(1);
            int z = pos.getInt(2);
            // Positions outside the box are dropped too, so every written index stays inside the
            // grid.
            if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) {
                continue;
            }
            // Same layout as LoadedSchematic.index, and a later entry at the same position
            // replaces the state written earlier.
            grid[(y * length + z) * width + x] = palette[stateIndex];
            if (entry.contains("nbt", Tag.TAG_COMPOUND)) {
                // Stored as is, keyed by local position; SchematicPlacer later copies it and sets
                // world coordinates before loading it.
                blockEntities.put(new BlockPos(x, y, z), entry.getCompound("nbt"));
            }
        }
        return new LoadedSchematic(name, width, height, length, grid, blockEntities);
    }
}
