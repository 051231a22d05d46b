// Stand-in for Minecraft's Biome: a named climate kind (its id lives in the biome registry). Holds only what Railways Untold calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

}
