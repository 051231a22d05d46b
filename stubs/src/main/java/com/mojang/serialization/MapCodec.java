// Stand-in for DataFixerUpper's MapCodec: reads and writes a value as entries of a map-shaped value.
// Holds only what Railways Untold and the codecs here call.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    /** Adds this value's entries to the map. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).map(to); }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> into) {
                return self.encode(from.apply(input), ops, into);
            }
        };
    }

    /** This map codec as a codec of whole map values. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> into = new LinkedHashMap<>();
                ops.getMapEntries(prefix).result().ifPresent(into::putAll);
                return self.encode(input, ops, into).map(ops::createMap);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() { return "MapCodec[" + self + "]"; }
        };
    }
}
