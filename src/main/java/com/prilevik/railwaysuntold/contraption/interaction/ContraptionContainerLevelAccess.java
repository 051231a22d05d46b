package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerLevelAccess;

/**
 * ContainerLevelAccess wrapper for moving contraptions.
 * Holds the contraption entity and local position; callbacks run in the entity's level at the block's world position.
 */
public class ContraptionContainerLevelAccess implements ContainerLevelAccess {

    protected final AbstractContraptionEntity contraptionEntity;
    /**
     * localPos is in contraption coordinates. It is converted on every call, so it follows the
     * moving entity.
     */
    protected final BlockPos localPos;

    public ContraptionContainerLevelAccess(AbstractContraptionEntity contraptionEntity, BlockPos localPos) {
        this.contraptionEntity = contraptionEntity;
        this.localPos = localPos;
    }

    /**
     * Callers of the evaluate overload with a default get that default, so checks against a world
     * block do not run.
     */
    @Override
    public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> getter) {
        // Return empty since the level holds no block of the contraption to check
        return Optional.empty();
    }

    @Override
    public void execute(BiConsumer<Level, BlockPos> callback) {
        // The block centre is converted with partial tick 0, then floored to the containing block.
        callback.accept(contraptionEntity.level(), BlockPos.containing(contraptionEntity.toGlobalVector(localPos.getCenter(), 0)));
    }
}
