// Stand-in for Minecraft's FluidState: the fluid in a block (sources only here). Holds only what Railways Untold calls.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;
    private final boolean empty;

    FluidState(Fluid type, boolean empty) {
        this.type = type;
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }

    public boolean is(Fluid fluid) { return type == fluid; }

    @Override
    public String toString() { return "FluidState{" + type + "}"; }
}
