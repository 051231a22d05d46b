// Stand-in for Minecraft's JigsawStructure as villages use it: from the start chunk's seed, a bell on a cobblestone
// square at the centre, four dirt paths running out along the ground, and a house beside each path (plank floor and
// roof, cobblestone walls, a door towards the path, hollow inside). Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class JigsawStructure extends Structure {
    public JigsawStructure(TagKey<Biome> biomes) {
        super(biomes);
    }

    @Override
    public List<StructurePiece> layOut(ChunkGenerator generator, ChunkPos startChunk) {
        Random random = new Random(generator.getSeed() ^ startChunk.toLong() * 0x5DEECE66DL);
        int cx = startChunk.getMiddleBlockX(), cz = startChunk.getMiddleBlockZ();
        List<StructurePiece> pieces = new ArrayList<>();

        StructurePiece centre = new StructurePiece("village_centre");
        int cy = generator.terrainHeight(cx, cz);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) centre.addBlock(new BlockPos(cx + dx, cy, cz + dz), Blocks.COBBLESTONE.defaultBlockState());
        }
        centre.addBlock(new BlockPos(cx, cy + 1, cz), Blocks.BELL.defaultBlockState());
        pieces.add(centre);

        for (Direction dir : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            int length = 12 + random.nextInt(20);
            StructurePiece path = new StructurePiece("village_path");
            Direction side = dir.getClockWise();
            for (int i = 2; i <= length; i++) {
                for (int w = -1; w <= 1; w++) {
                    int x = cx + dir.getStepX() * i + side.getStepX() * w;
                    int z = cz + dir.getStepZ() * i + side.getStepZ() * w;
                    int y = generator.terrainHeight(x, z);
                    if (y >= generator.getSeaLevel() - 1) path.addBlock(new BlockPos(x, y, z), Blocks.DIRT_PATH.defaultBlockState());
                }
            }
            if (path.getBoundingBox() != null) pieces.add(path);

            int along = 6 + random.nextInt(Math.max(1, length - 6));
            Direction facing = random.nextBoolean() ? side : side.getOpposite();
            int half = 2 + random.nextInt(2);
            int hx = cx + dir.getStepX() * along + facing.getStepX() * (half + 3);
            int hz = cz + dir.getStepZ() * along + facing.getStepZ() * (half + 3);
            pieces.add(house(generator, hx, hz, half, facing.getOpposite()));
        }
        return pieces;
    }

    private static StructurePiece house(ChunkGenerator generator, int hx, int hz, int half, Direction doorSide) {
        StructurePiece house = new StructurePiece("village_house");
        int floor = generator.terrainHeight(hx, hz);
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int x = hx + dx, z = hz + dz;
                for (int y = generator.terrainHeight(x, z) + 1; y < floor; y++) house.addBlock(new BlockPos(x, y, z), Blocks.COBBLESTONE.defaultBlockState());
                house.addBlock(new BlockPos(x, floor, z), Blocks.OAK_PLANKS.defaultBlockState());
                boolean wall = Math.abs(dx) == half || Math.abs(dz) == half;
                for (int y = floor + 1; y <= floor + 3; y++) {
                    house.addBlock(new BlockPos(x, y, z), wall ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
                house.addBlock(new BlockPos(x, floor + 4, z), Blocks.OAK_PLANKS.defaultBlockState());
            }
        }
        BlockPos door = new BlockPos(hx + doorSide.getStepX() * half, floor + 1, hz + doorSide.getStepZ() * half);
        // Only the door's lower block is laid, in its default half, with air above it; a door in a
        // Minecraft village has both halves.
        house.addBlock(door, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, doorSide));
        house.addBlock(door.above(), Blocks.AIR.defaultBlockState());
        // This lays a single bed block, without the second block a Minecraft bed has.
        house.addBlock(new BlockPos(hx, floor + 1, hz), Blocks.WHITE_BED.defaultBlockState());
        return house;
    }
}
