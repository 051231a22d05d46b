// Stand-in for Minecraft's HitResult: what a ray met. Holds only what Railways Untold calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
