// Stand-in for Fabric Loader's ModInitializer. Holds only what Railways Untold calls.
package net.fabricmc.api;

/** A mod's "main" entrypoint: run once when the loader starts the game. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
