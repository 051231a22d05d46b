// Stand-in for Minecraft's BlockBehaviour (with Properties). Holds only what Railways Untold calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        boolean air;
        boolean noCollision;
        boolean replaceable;
        net.minecraft.world.level.material.Fluid fluid = net.minecraft.world.level.material.Fluids.EMPTY;

        public static Properties of() { return new Properties(); }

        public Properties air() {
            this.air = true;
            return this;
        }

        public Properties strength(float strength) { return this; }

        public Properties noOcclusion() { return this; }

        public boolean isAir() { return air; }

        /** Entities and rays pass through the block (plants, torches, fluids). */
        public Properties noCollission() {
            this.noCollision = true;
            return this;
        }

        /** Placing another block may overwrite it (air, fluids, grass). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** The fluid the block holds (water for water and waterlogged plants). */
        public Properties fluid(net.minecraft.world.level.material.Fluid fluid) {
            this.fluid = fluid;
            return this;
        }

        public boolean hasCollision() { return !noCollision && !air; }

        public boolean isReplaceable() { return replaceable || air; }

        public net.minecraft.world.level.material.Fluid getFluid() { return fluid; }
    }
}
