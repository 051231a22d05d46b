// Stand-in for Minecraft's Fluid: water, lava or none. Holds only what Railways Untold calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    Fluid(String name, boolean empty) {
        this.name = name;
        this.defaultState = new FluidState(this, empty);
    }

    public FluidState defaultFluidState() { return defaultState; }

    @Override
    public String toString() { return name; }
}
