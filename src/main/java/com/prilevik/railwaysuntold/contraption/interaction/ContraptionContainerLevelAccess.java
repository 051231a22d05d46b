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
 * Holds the contraption entity and local position; it exposes no real level.
 */
public class ContraptionContainerLevelAccess implements ContainerLevelAccess {

    protected final AbstractContraptionEntity contraptionEntity;
    protected final BlockPos localPos;

    public ContraptionContainerLevelAccess(AbstractContraptionEntity contraptionEntity, BlockPos localPos) {
        this.contraptionEntity = contraptionEntity;
        this.localPos = localPos;
    }

    @Override
    public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> getter) {
        // Return empty since we don't have a real level
        return Optional.empty();
    }

    @Override
    public void execute(BiConsumer<Level, BlockPos> callback) {
        // Don't execute anything - no real level
    }
}
