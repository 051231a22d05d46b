// Stand-in for Architectury's Env. Holds only what Railways Untold calls.
package dev.architectury.utils;

import net.fabricmc.api.EnvType;

/** The physical side the game runs as. */
public enum Env {
    CLIENT,
    SERVER;

    /** The side matching the loader's environment type. */
    public static Env fromPlatform(EnvType type) {
        return type == EnvType.CLIENT ? CLIENT : SERVER;
    }
}
