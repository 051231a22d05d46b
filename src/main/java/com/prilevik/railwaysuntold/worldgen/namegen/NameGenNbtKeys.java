package com.prilevik.railwaysuntold.worldgen.namegen;

/**
 * Central NBT key names for the namegen module's persisted state.
 */
public final class NameGenNbtKeys {
    /**
     * Persisted NBT key; renaming it leaves data saved under the old key unread.
     */
    public static final String USED_NAMES = "UsedNames";

    private NameGenNbtKeys() {}
}
