// Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption, placed and turned in the world.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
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

    // Players using the contraption's blocks

    @Nullable
    private UUID controllingPlayer;

    /**
     * A player uses the block at localPos: the block's registered interaction behaviour handles it; false when
     * there is no block or no behaviour.
     */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand hand) {
        StructureBlockInfo info = contraption.getBlocks().get(localPos);
        if (info == null) return false;
        MovingInteractionBehaviour behaviour = MovingInteractionBehaviour.REGISTRY.get(info.state());
        return behaviour != null && behaviour.handlePlayerInteraction(player, hand, localPos, this);
    }

    public Optional<UUID> getControllingPlayer() { return Optional.ofNullable(controllingPlayer); }

    public void setControllingPlayer(@Nullable UUID player) { controllingPlayer = player; }

    /** Whether the player may take control through the controls at localPos (plain contraptions cannot be driven). */
    public boolean startControlling(BlockPos localPos, Player player) { return false; }

    public void stopControlling(BlockPos localPos) { controllingPlayer = null; }
}
