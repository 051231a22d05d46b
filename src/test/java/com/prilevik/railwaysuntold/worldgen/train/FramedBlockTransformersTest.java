/*
 * Checks FramedBlockStateTransformer and FramedBlockNbtTransformer with two registered test blocks
 * that face horizontally. One, under the framedblocks namespace, has a three-argument rotate that
 * counts its calls. The other is a plain block under the create namespace. The tests check which
 * rotation path a state takes, how packed 5-bit corner offsets move under rotation, and how camo
 * entries in block NBT are rotated or dropped.
 */
package com.prilevik.railwaysuntold.worldgen.train;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class FramedBlockTransformersTest {

    /** A block with a horizontal facing; the framed one has FramedBlocks' axis-aware rotate method. */
    static class FacingBlock extends Block {
        FacingBlock() { super(BlockBehaviour.Properties.of()); }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }
    }

    public static class FramedSlope extends FacingBlock {
        /**
         * Counts calls to the three-argument rotate, so a test can tell which path rotated a
         * state.
         */
        int axisRotations;

        /**
         * This is not Block's two-argument rotate, so only code that looks for this signature
         * calls it; it ignores the axis and turns the facing.
         */
        public BlockState rotate(BlockState state, Direction axis, Rotation rotation) {
            axisRotations++;
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        }
    }

    /**
     * Registered in static initialisers, so both blocks exist before any test runs.
     */
    private static final FramedSlope FRAMED = Registry.register(BuiltInRegistries.BLOCK,
            new ResourceLocation("framedblocks", "framed_slope"), new FramedSlope());
    private static final FacingBlock PLAIN = Registry.register(BuiltInRegistries.BLOCK,
            new ResourceLocation("create", "test_facing"), new FacingBlock());

    private static BlockState facing(Block block, Direction d) {
        return block.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, d);
    }

    @Test
    void framedStatesTurnWithTheBlocksAxisAwareRotationOthersWithCreates() {
        // A clockwise quarter turn about Y turns NORTH to EAST and SOUTH to WEST.
        StructureTransform turn = new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, Rotation.CLOCKWISE_90);
        int before = FRAMED.axisRotations;
        assertEquals(facing(FRAMED, Direction.EAST), FramedBlockStateTransformer.transform(facing(FRAMED, Direction.NORTH), turn));
        // The count rose by one, so the framed state went through the axis-aware rotate.
        assertEquals(before + 1, FRAMED.axisRotations);
        // The plain block turns too, without the count changing.
        assertEquals(facing(PLAIN, Direction.WEST), FramedBlockStateTransformer.transform(facing(PLAIN, Direction.SOUTH), turn));

        StructureTransform none = new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, Rotation.NONE);
        // Rotation.NONE leaves the state as it is and never calls the axis-aware rotate.
        assertEquals(facing(FRAMED, Direction.NORTH), FramedBlockStateTransformer.transform(facing(FRAMED, Direction.NORTH), none));
        assertEquals(before + 1, FRAMED.axisRotations);
    }

    @Test
    void packedOffsetsFollowTheRotatedCorners() {
        // Bit 25 lies above the four 5-bit fields in bits 0 to 19, and it must survive rotation.
        int extraBits = 1 << 25;
        // Vertex 0 of the up face is the north-west corner; a clockwise turn takes it to north-east, vertex 3.
        assertEquals(extraBits | 7 << 15, FramedBlockNbtTransformer.rotatePackedOffsets(extraBits | 7, "up", Rotation.CLOCKWISE_90));
        // Shift binds tighter than |, so fields 0 to 3 hold 1, 2, 3 and 4; all differ, so any
        // reordering would show.
        int packed = 1 | 2 << 5 | 3 << 10 | 4 << 15;
        for (String face : new String[] {"up", "down", "north", "east"}) {
            int turned = packed;
            // Four quarter turns must restore the original for each face.
            for (int i = 0; i < 4; i++) turned = FramedBlockNbtTransformer.rotatePackedOffsets(turned, face, Rotation.CLOCKWISE_90);
            assertEquals(packed, turned, face);
            // Two quarter turns must equal one half turn.
            assertEquals(FramedBlockNbtTransformer.rotatePackedOffsets(FramedBlockNbtTransformer.rotatePackedOffsets(packed, face,
                    Rotation.CLOCKWISE_90), face, Rotation.CLOCKWISE_90), FramedBlockNbtTransformer.rotatePackedOffsets(packed, face,
                    Rotation.CLOCKWISE_180), face);
        }
        // An empty face name leaves the value unchanged.
        assertEquals(packed, FramedBlockNbtTransformer.rotatePackedOffsets(packed, "", Rotation.CLOCKWISE_90));
    }

    @Test
    void camoStatesAreRotatedAndEmptyCamosDropped() {
        // A half turn takes NORTH to SOUTH.
        StructureTransform turn = new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, Rotation.CLOCKWISE_180);
        CompoundTag nbt = new CompoundTag();
        CompoundTag byId = new CompoundTag();
        // Type 1 holds the camo state as a numeric block-state id.
        byId.putInt("type", 1);
        byId.putInt("state", Block.getId(facing(PLAIN, Direction.NORTH)));
        nbt.put("camo", byId);
        CompoundTag empty = new CompoundTag();
        // Type 0 marks an empty camo, which the transform removes.
        empty.putInt("type", 0);
        nbt.put("camo2", empty);

        // The transform edits nbt in place.
        FramedBlockNbtTransformer.transform(nbt, FRAMED.defaultBlockState(), turn, BuiltInRegistries.BLOCK.asLookup());

        assertFalse(nbt.contains("camo2"));
        CompoundTag camo = nbt.getCompound("camo");
        // The camo is rewritten with a string type and a named state compound whose facing has
        // been turned.
        assertEquals("framedblocks:block", camo.getString("type"));
        assertEquals("create:test_facing", camo.getCompound("state").getString("Name"));
        assertEquals("south", camo.getCompound("state").getCompound("Properties").getString("facing"));
    }
}
