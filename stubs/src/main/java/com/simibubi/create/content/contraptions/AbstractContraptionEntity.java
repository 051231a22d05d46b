// Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption, placed and turned in the world.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    /** Where the contraption's local origin stands in the world. */
    protected Vec3 anchor = Vec3.ZERO;
    /** The turn about the vertical axis, in degrees. */
    protected float yaw;

    protected AbstractContraptionEntity(Level level, Contraption contraption) {
        super(level);
        this.contraption = contraption;
    }

    public Contraption getContraption() { return contraption; }

    /** A contraption-local point in world space. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        double rad = Math.toRadians(yaw), cos = Math.cos(rad), sin = Math.sin(rad);
        double x = local.x - 0.5, z = local.z - 0.5;
        return new Vec3(x * cos - z * sin + 0.5, local.y, x * sin + z * cos + 0.5).add(anchor);
    }
}
