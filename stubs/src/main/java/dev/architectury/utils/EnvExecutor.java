// Stand-in for Architectury's EnvExecutor. Holds only what Railways Untold calls.
package dev.architectury.utils;

import java.util.function.Supplier;

import dev.architectury.platform.Platform;

/** Runs code only on one physical side. */
public final class EnvExecutor {
    private EnvExecutor() {}

    /** Runs the supplied runnable when the game runs as {@code type}; otherwise the supplier is not even called. */
    public static void runInEnv(Env type, Supplier<Runnable> runnableSupplier) {
        if (Platform.getEnvironment() == type) {
            runnableSupplier.get().run();
        }
    }
}
