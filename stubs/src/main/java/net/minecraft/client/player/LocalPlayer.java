// Stand-in for Minecraft's LocalPlayer: the client's own player, in the level it sees. Holds only what Railways Untold calls.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    private float xRot, yRot;

    public LocalPlayer(Level level) {
        super(level);
    }

    public Vec3 getEyePosition(float partialTicks) { return position().add(0, 1.62, 0); }

    /** Sets where the player looks, in degrees (pitch down positive, yaw 0 = south). */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

}
