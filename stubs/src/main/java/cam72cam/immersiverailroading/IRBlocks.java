// Stand-in for Immersive Railroading's IRBlocks. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.immersiverailroading;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * IR's rail blocks, registered in the game's block registry when IR loads (with its items): the
 * block holding a piece's parent tile ({@code block_rail}) and the block of every other cell of the
 * piece ({@code block_rail_gag}).
 */
public final class IRBlocks {
    public static final String MODID = "immersiverailroading";

    public static final Block BLOCK_RAIL = register("block_rail");
    public static final Block BLOCK_RAIL_GAG = register("block_rail_gag");

    /** The type of IR's rail tiles; the tiles are made by the track builders, never from the type. */
    public static final BlockEntityType<cam72cam.immersiverailroading.tile.TileRailBase> RAIL_TILE =
            new BlockEntityType<>((pos, state) -> null, Set.of(BLOCK_RAIL, BLOCK_RAIL_GAG));

    private IRBlocks() {}

    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation(MODID, name),
                new Block(BlockBehaviour.Properties.of().noOcclusion()));
    }
}
