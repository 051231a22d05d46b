// Stand-in for Minecraft's ContainerLevelAccess: how a menu reaches the block it was opened on. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> getter);

    default void execute(BiConsumer<Level, BlockPos> callback) {
        evaluate((level, pos) -> {
            callback.accept(level, pos);
            return Optional.empty();
        });
    }
}
