// Stand-in for Fabric Loader's EnvType. Holds only what Railways Untold's host needs.
package net.fabricmc.api;

/** The physical side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
