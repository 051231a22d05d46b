package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3914;

/**
 * ContainerLevelAccess wrapper for moving contraptions.
 * Holds the contraption entity and local position; it exposes no real level.
 */
public class ContraptionContainerLevelAccess implements class_3914 {

    protected final AbstractContraptionEntity contraptionEntity;
    protected final class_2338 localPos;

    public ContraptionContainerLevelAccess(AbstractContraptionEntity contraptionEntity, class_2338 localPos) {
        this.contraptionEntity = contraptionEntity;
        this.localPos = localPos;
    }

    @Override
    public <T> Optional<T> method_17395(BiFunction<class_1937, class_2338, T> getter) {
        // Return empty since we don't have a real level
        return Optional.empty();
    }

    @Override
    public void method_17393(BiConsumer<class_1937, class_2338> callback) {
        // Don't execute anything - no real level
    }
}
