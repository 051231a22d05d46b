// Stand-in for Minecraft's BlockBehaviour (with Properties). Holds only what Railways Untold calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        boolean air;

        public static Properties of() { return new Properties(); }

        public static Properties copy(BlockBehaviour block) {
            Properties p = new Properties();
            p.air = block.properties.air;
            return p;
        }

        public Properties air() {
            this.air = true;
            return this;
        }

        public Properties strength(float strength) { return this; }

        public Properties noOcclusion() { return this; }

        public boolean isAir() { return air; }
    }
}
