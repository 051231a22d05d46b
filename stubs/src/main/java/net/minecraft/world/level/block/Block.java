// Stand-in for Minecraft's Block. Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Each constructed block builds its states at once and appends them all to one shared id list, so
 * state ids follow construction order; vanilla's Block fills its ids from registered blocks only.
 */
public class Block extends BlockBehaviour {
    /** setBlock flags: 2 sends the change to clients, 3 also updates neighbours. */
    public static final int UPDATE_CLIENTS = 2, UPDATE_ALL = 3;
    private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultBlockState = stateDefinition.any();
        BLOCK_STATE_REGISTRY.addAll(stateDefinition.getPossibleStates());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public boolean isAirBlock() { return properties.isAir(); }

    public BlockBehaviour.Properties properties() { return properties; }

    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** A shape from block-pixel coordinates (0..16). */
    public static net.minecraft.world.phys.shapes.VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return net.minecraft.world.phys.shapes.Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    /** Called after a living entity placed the block; plain blocks do nothing more. */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
                            @Nullable net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {}

    /** A player used the block; plain blocks let the use pass on. */
    public net.minecraft.world.InteractionResult use(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                                     net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                                                     net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public static int getId(@Nullable BlockState state) {
        return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.indexOf(state));
    }

    @Nullable
    public static BlockState stateById(int id) {
        return id >= 0 && id < BLOCK_STATE_REGISTRY.size() ? BLOCK_STATE_REGISTRY.get(id) : null;
    }

    /** The state's shape next to a changed neighbour; a plain block keeps its state. */
    public BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighbour,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighbourPos) {
        return state;
    }

    /** Turns the state's facing properties with the rotation, as blocks that face a way do. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState rotate(BlockState state, Rotation rotation) {
        BlockState result = state;
        // Vanilla's default rotate returns the state unchanged; this stub turns every direction
        // property.
        for (Property<?> p : state.getProperties()) {
            if (p instanceof DirectionProperty dp) {
                result = result.setValue(dp, rotation.rotate(state.getValue(dp)));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
