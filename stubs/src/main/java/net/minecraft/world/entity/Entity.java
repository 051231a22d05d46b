// Stand-in for Minecraft's Entity. Holds only what Railways Untold calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public abstract class Entity {
    protected final RandomSource random = RandomSource.create();
    private static final java.util.concurrent.atomic.AtomicInteger ENTITY_COUNTER = new java.util.concurrent.atomic.AtomicInteger();
    private UUID uuid = UUID.randomUUID();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;

    protected Entity(Level level) {
        this.level = level;
    }

    private net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.ZERO;

    public Level level() { return level; }

    public net.minecraft.world.phys.Vec3 position() { return position; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(position); }

    public void setPos(double x, double y, double z) { this.position = new net.minecraft.world.phys.Vec3(x, y, z); }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public UUID getUUID() { return uuid; }

    /** The id the entity is known by (a player's comes from their profile, the same on client and server). */
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public int getId() { return id; }

    // Added by the Create stand-in (contraption entities keep a box around their blocks).
    private net.minecraft.world.phys.AABB boundingBox = new net.minecraft.world.phys.AABB(0, 0, 0, 0, 0, 0);
    private boolean removed;

    public net.minecraft.world.phys.AABB getBoundingBox() { return boundingBox; }

    public void setBoundingBox(net.minecraft.world.phys.AABB box) { this.boundingBox = box; }

    /**
     * Always true, as nothing here sets removed; Minecraft's turns false once the entity is
     * removed.
     */
    public boolean isAlive() { return !removed; }

    private Pose pose = Pose.STANDING;

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public RandomSource getRandom() { return random; }

    private boolean shiftKeyDown;
    private float yRot;
    private net.minecraft.world.phys.Vec3 deltaMovement = net.minecraft.world.phys.Vec3.ZERO;

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /** The horizontal direction the entity faces, from its yaw. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    /**
     * Minecraft gives the custom name or the entity type's name, not the class name.
     */
    public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(getClass().getSimpleName()); }

    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new net.minecraft.world.phys.Vec3(x, y, z); }

}
