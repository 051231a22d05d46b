// Stand-in for DataFixerUpper's MapLike: read access to a map-shaped value. Holds only what the codecs here call.
package com.mojang.serialization;

import javax.annotation.Nullable;

public interface MapLike<T> {
    @Nullable
    T get(String key);
}
