/*
 * Picks the rotated block state for a framedblocks block. A non-framedblocks block, Rotation.NONE
 * or a rotation axis other than Y goes straight to Create's transform.apply. Otherwise the block
 * class's public rotate(BlockState, Direction, Rotation) is looked up once per class in a shared
 * static cache and invoked. A missing method or a failed call also falls back to transform.apply.
 */
package com.prilevik.railwaysuntold.worldgen.train;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Rotates FramedBlocks block states around the Y axis using the block class's
 * axis-aware {@code rotate(BlockState, Direction, Rotation)} method, looked up by
 * reflection and cached per class. Falls back to Create's {@link StructureTransform#apply}
 * for other blocks, other rotations, or when the method is missing or fails.
 */
final class FramedBlockStateTransformer {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Absence is cached as Optional.empty(), since the map cannot hold null, so getMethod and its
     * NoSuchMethodException run once per class, not on every call.
     */
    private static final Map<Class<?>, Optional<Method>> AXIS_ROTATORS = new ConcurrentHashMap<>();

    private FramedBlockStateTransformer() {}

    static BlockState transform(BlockState state, StructureTransform transform) {
        Block block = state.getBlock();
        if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("framedblocks")
                || transform.rotation == Rotation.NONE
                || transform.rotationAxis != Direction.Axis.Y) {
            return transform.apply(state);
        }

        Optional<Method> rotator = AXIS_ROTATORS.computeIfAbsent(
                block.getClass(), FramedBlockStateTransformer::findAxisRotator);
        if (rotator.isEmpty()) {
            return transform.apply(state);
        }
        try {
            // Direction.UP names the axis to rotate about. getMethod finds only public methods,
            // inherited ones included.
            return (BlockState) rotator.get().invoke(block, state, Direction.UP, transform.rotation);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[VIRTUAL-ASSEMBLER] FramedBlocks axis-aware rotation failed for {}; using Create fallback: {}",
                    BuiltInRegistries.BLOCK.getKey(block), e.getMessage());
            return transform.apply(state);
        }
    }

    private static Optional<Method> findAxisRotator(Class<?> blockClass) {
        try {
            return Optional.of(blockClass.getMethod("rotate", BlockState.class, Direction.class, Rotation.class));
        } catch (NoSuchMethodException ignored) {
            return Optional.empty();
        }
    }
}
