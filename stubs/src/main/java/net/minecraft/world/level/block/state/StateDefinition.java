// Stand-in for Minecraft's StateDefinition: a block's properties and all their value combinations. Holds only what Railways Untold calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds every value combination in the order properties were added, first property varying
 * slowest; vanilla's StateDefinition orders properties by name and rejects a duplicate name, which
 * here replaces the earlier one.
 */
public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;
    private final List<BlockState> states = new ArrayList<>();

    private StateDefinition(Block owner, Map<String, Property<?>> properties) {
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) states.add(new BlockState(owner, combo));
        for (BlockState s : states) s.linkNeighbours(states);
    }

    public List<BlockState> getPossibleStates() { return states; }

    public BlockState any() { return states.get(0); }

    public Property<?> getProperty(String name) { return properties.get(name); }

    public static class Builder<O, S> {
        private final Block owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(Block owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) properties.put(p.getName(), p);
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}
