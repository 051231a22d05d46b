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

public class Block extends BlockBehaviour {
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

    public static int getId(@Nullable BlockState state) {
        return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.indexOf(state));
    }

    @Nullable
    public static BlockState stateById(int id) {
        return id >= 0 && id < BLOCK_STATE_REGISTRY.size() ? BLOCK_STATE_REGISTRY.get(id) : null;
    }

    /** Turns the state's facing properties with the rotation, as blocks that face a way do. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState rotate(BlockState state, Rotation rotation) {
        BlockState result = state;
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
