// Stand-in for Minecraft's BlockState: a block with one value per property. Holds only what Railways Untold calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * setValue finds the matching state by scanning every sibling and comparing each value, where
 * vanilla's BlockState uses a prebuilt neighbour table; a value outside the property's range
 * matches none and throws.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private List<BlockState> siblings = List.of();

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(values);
    }

    void linkNeighbours(List<BlockState> all) { this.siblings = all; }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, owner); }

    public boolean isAir() { return owner.isAirBlock(); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        for (BlockState s : siblings) {
            boolean match = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                Object want = e.getKey() == property ? value : e.getValue();
                if (!s.values.get(e.getKey()).equals(want)) {
                    match = false;
                    break;
                }
            }
            if (match) return s;
        }
        throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
    }

    /** This state as its block shapes it next to a changed neighbour. */
    public BlockState updateShape(net.minecraft.core.Direction direction, BlockState neighbour,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return owner.properties().getFluid().defaultFluidState();
    }

    /** Whether placing a block here may overwrite this one (air, fluids, grass and the like). */
    public boolean canBeReplaced() { return owner.properties().isReplaceable(); }

    /** Whether entities are stopped by the block (not air, fluids, plants or torches). */
    public boolean blocksMotion() { return owner.properties().hasCollision(); }

    /** A full solid face: every colliding block is a full cube here. */
    public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        return blocksMotion();
    }

    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

    public java.util.stream.Stream<TagKey<Block>> getTags() { return BuiltInRegistries.BLOCK.getTags(owner); }

    @Override
    public String toString() {
        // Appends the map's own toString, in braces, not vanilla's [name=value,...] list.
        return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
