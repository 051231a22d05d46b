// Stand-in for DataFixerUpper's Pair. Holds only what Railways Untold and the codecs here call.
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
}
