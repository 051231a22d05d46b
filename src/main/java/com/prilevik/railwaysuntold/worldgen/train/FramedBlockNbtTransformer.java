/*
 * Rewrites a framedblocks block-entity tag so it matches a rotated placement. transform filters by
 * registry namespace, then passes each compound whose key starts with camo to transformCamo and
 * the packed offsets int to rotatePackedOffsets. The offsets are remapped corner by corner: a
 * vertex index on the old face becomes a unit-cube corner, the corner is rotated about Y, and its
 * index on the rotated face is read back. The face comes from the state passed in, so callers pass
 * the unrotated state.
 */
package com.prilevik.railwaysuntold.worldgen.train;

import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Rotates FramedBlocks block-entity NBT in template space. Block state is rotated
 * separately via {@link FramedBlockStateTransformer#transform}; this handles the
 * {@code camo<k>} compounds (a nested {@code type}/{@code state} compound, or an
 * int-id block state that is resolved into a persistent state) and the packed
 * {@code offsets} int.
 */
final class FramedBlockNbtTransformer {

    // Each of the four face vertices is packed into 5 bits.
    private static final int VERTEX_MASK = 0b11111;
    private static final int VERTEX_BITS = 5;
    /**
     * Shift binds looser than multiplication, so the shifts are 15, 10, 5 and 0 and the mask is
     * the low 20 bits (0xFFFFF); vertex k occupies bits 5k to 5k+4.
     */
    private static final int ALL_VERTEX_BITS = (VERTEX_MASK << VERTEX_BITS * 3)
            | (VERTEX_MASK << VERTEX_BITS * 2)
            | (VERTEX_MASK << VERTEX_BITS)
            | VERTEX_MASK;

    private FramedBlockNbtTransformer() {}

    /** Transforms a FramedBlock block-entity tag in place; no-op for non-framedblocks blocks. */
    static void transform(CompoundTag blockEntityNbt, BlockState originalState,
            StructureTransform transform, HolderGetter<Block> blockGetter) {
        if (!BuiltInRegistries.BLOCK.getKey(originalState.getBlock()).getNamespace().equals("framedblocks")) {
            return;
        }

        // The keys are copied to an array first because transformCamo removes or replaces entries
        // of this same tag, which would break iteration over the live key set.
        for (String key : blockEntityNbt.getAllKeys().toArray(String[]::new)) {
            if (key.startsWith("camo") && blockEntityNbt.contains(key, Tag.TAG_COMPOUND)) {
                transformCamo(blockEntityNbt, key, transform, blockGetter);
            }
        }

        if (blockEntityNbt.contains("offsets", Tag.TAG_INT)) {
            // A state without a face property yields an empty name, which matches no direction, so
            // rotatePackedOffsets returns the offsets unchanged.
            String collapsedFace = propertyValue(originalState, "face");
            blockEntityNbt.putInt("offsets", rotatePackedOffsets(
                    blockEntityNbt.getInt("offsets"), collapsedFace, transform.rotation));
        }
    }

    /**
     * Transforms one camo compound. An int {@code type} of {@code 0} drops the camo; an int
     * {@code type} of {@code 1} with an int {@code state} id is replaced by a
     * {@code framedblocks:block} compound holding the rotated state. A string
     * {@code framedblocks:block} type has its nested {@code state} rotated in place.
     */
    static void transformCamo(CompoundTag owner, String key, StructureTransform transform,
            HolderGetter<Block> blockGetter) {
        CompoundTag camo = owner.getCompound(key);
        if (camo.contains("type", Tag.TAG_INT)) {
            int type = camo.getInt("type");
            // Type 0 drops the whole camo entry rather than rewriting it.
            if (type == 0) {
                owner.remove(key);
            } else if (type == 1 && camo.contains("state", Tag.TAG_INT)) {
                BlockState state = Block.stateById(camo.getInt("state"));
                // An unknown id or air leaves the old int-typed compound as it was, unrotated.
                if (state != null && !state.isAir()) {
                    CompoundTag persistent = new CompoundTag();
                    persistent.putString("type", "framedblocks:block");
                    persistent.put("state", NbtUtils.writeBlockState(transform.apply(state)));
                    owner.put(key, persistent);
                }
            }
            // Any int type, including values other than 0 and 1, stops here so the string-type
            // branch never sees it.
            return;
        }
        // getString yields an empty string for a missing or non-string type, so such camos fall
        // through untouched.
        if (camo.getString("type").equals("framedblocks:block") && camo.contains("state", Tag.TAG_COMPOUND)) {
            BlockState state = NbtUtils.readBlockState(blockGetter, camo.getCompound("state"));
            if (!state.isAir()) {
                camo.put("state", NbtUtils.writeBlockState(transform.apply(state)));
            }
        }
    }

    /** Rotates the 5-bit per-vertex values of the packed offsets around the collapsed face. */
    static int rotatePackedOffsets(int packed, String collapsedFaceName, Rotation rotation) {
        Direction face = Direction.byName(collapsedFaceName);
        if (face == null || rotation == Rotation.NONE) {
            return packed;
        }
        Direction rotatedFace = rotation.rotate(face);
        // Bits above the 20 vertex bits are carried over as is; only the vertex slots are cleared
        // and refilled.
        int rotated = packed & ~ALL_VERTEX_BITS;
        for (int oldVertex = 0; oldVertex < 4; oldVertex++) {
            Corner corner = cornerForVertex(face, oldVertex);
            Corner rotatedCorner = corner.rotate(rotation);
            int newVertex = vertexAt(rotatedFace, rotatedCorner);
            // Example: face UP with CLOCKWISE_90 maps vertex 0 (corner 0,1,0) to corner 1,1,0,
            // which is vertex 3 on UP, so bits 0-4 move to bits 15-19.
            int value = (packed >> (oldVertex * VERTEX_BITS)) & VERTEX_MASK;
            rotated |= value << (newVertex * VERTEX_BITS);
        }
        return rotated;
    }

    /**
     * Brute-forces the eight cube corners; the exception fires only when no corner on the face has
     * that index, as with a vertex outside 0 to 3.
     */
    private static Corner cornerForVertex(Direction face, int vertex) {
        for (int x = 0; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    Corner corner = new Corner(x, y, z);
                    if (isFaceCorner(face, corner) && vertexAt(face, corner) == vertex) {
                        return corner;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No corner for " + face + " vertex " + vertex);
    }

    /**
     * A corner lies on the face when its coordinate on the face's axis is 1 for EAST, UP and SOUTH
     * and 0 for the opposite faces.
     */
    private static boolean isFaceCorner(Direction face, Corner corner) {
        return switch (face.getAxis()) {
            case X -> corner.x == (face == Direction.EAST ? 1 : 0);
            case Y -> corner.y == (face == Direction.UP ? 1 : 0);
            case Z -> corner.z == (face == Direction.SOUTH ? 1 : 0);
        };
    }

    private static int vertexAt(Direction face, Corner corner) {
        // For UP the north row (z 0) holds vertices 0 and 3 and the south row 1 and 2; for DOWN
        // the two rows swap.
        if (face.getAxis() == Direction.Axis.Y) {
            boolean north = corner.z == 0;
            if (north == (face == Direction.UP)) {
                return corner.x == 0 ? 0 : 3;
            }
            return corner.x == 0 ? 1 : 2;
        }
        int horizontal = face.getAxis() == Direction.Axis.X ? corner.z : corner.x;
        boolean reversed = face == Direction.SOUTH || face == Direction.WEST;
        if (corner.y == 0) {
            // Parsed as (horizontal == 0) == reversed, so SOUTH and WEST mirror the left-right
            // order used for NORTH and EAST.
            return horizontal == 0 == reversed ? 1 : 2;
        }
        return horizontal == 0 == reversed ? 0 : 3;
    }

    private static String propertyValue(BlockState state, String propertyName) {
        return state.getProperties().stream()
                .filter(property -> property.getName().equals(propertyName))
                .findFirst()
                .map(property -> valueName(state, property))
                .orElse("");
    }

    /**
     * The type parameter ties the value to its property so getName accepts it.
     */
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Rotates a corner about the vertical axis through the cube centre in 0/1 coordinates; y never
     * changes, e.g. CLOCKWISE_90 sends 0,y,0 to 1,y,0.
     */
    private record Corner(int x, int y, int z) {
        Corner rotate(Rotation rotation) {
            return switch (rotation) {
                case NONE -> this;
                case CLOCKWISE_90 -> new Corner(1 - z, y, x);
                case CLOCKWISE_180 -> new Corner(1 - x, y, 1 - z);
                case COUNTERCLOCKWISE_90 -> new Corner(z, y, 1 - x);
            };
        }
    }
}
