// Stand-in for Minecraft's Camera: where the world is drawn from. Holds only what Railways Untold calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() { return position; }

}
