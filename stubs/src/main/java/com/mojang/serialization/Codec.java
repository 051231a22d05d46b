// Stand-in for DataFixerUpper's Codec: encodes a value into a format through DynamicOps and decodes it back.
// Holds only what Railways Untold and the stand-in host's codecs call.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    /** A codec built from an encoding and a decoding function (the form the primitives below use). */
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        return new Codec<>() {
            // Encoders here take no prefix, so the prefix argument is dropped; DFU merges a
            // primitive codec's value into the prefix instead.
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops); }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public String toString() { return name; }
        };
    }

    interface Encoder<A> {
        <T> DataResult<T> encode(A input, DynamicOps<T> ops);
    }

    interface Decoder<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    Codec<Boolean> BOOL = of(new Encoder<>() {
        public <T> DataResult<T> encode(Boolean v, DynamicOps<T> ops) { return DataResult.success(ops.createBoolean(v)); }
    }, new Decoder<>() {
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    }, "Bool");

    Codec<Integer> INT = of(new Encoder<>() {
        public <T> DataResult<T> encode(Integer v, DynamicOps<T> ops) { return DataResult.success(ops.createInt(v)); }
    }, new Decoder<>() {
        public <T> DataResult<Integer> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    }, "Int");

    Codec<Long> LONG = of(new Encoder<>() {
        public <T> DataResult<T> encode(Long v, DynamicOps<T> ops) { return DataResult.success(ops.createLong(v)); }
    }, new Decoder<>() {
        public <T> DataResult<Long> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
    }, "Long");

    Codec<String> STRING = of(new Encoder<>() {
        public <T> DataResult<T> encode(String v, DynamicOps<T> ops) { return DataResult.success(ops.createString(v)); }
    }, new Decoder<>() {
        public <T> DataResult<String> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    }, "String");

    Codec<IntStream> INT_STREAM = of(new Encoder<>() {
        public <T> DataResult<T> encode(IntStream v, DynamicOps<T> ops) { return DataResult.success(ops.createIntList(v)); }
    }, new Decoder<>() {
        public <T> DataResult<IntStream> decode(DynamicOps<T> ops, T in) { return ops.getIntStream(in); }
    }, "IntStream");

    /** Any value, kept as it is (with its ops) when decoding and written through when encoding. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        // The prefix is ignored and the converted value returned as is, whereas DFU merges it into
        // a non-empty prefix.
        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(input.convert(ops).getValue());
        }

        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public String toString() { return "passthrough"; }
    };

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public String toString() { return self + "[xmapped]"; }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            // The prefix is ignored and the first failing element ends encoding with no partial
            // result, whereas DFU builds the list into the prefix and keeps encoding the remaining
            // elements.
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>(input.size());
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.result().get());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (T t : stream.collect(Collectors.toList())) {
                        element.parse(ops, t).resultOrPartial(errors::add).ifPresent(out::add);
                    }
                    Pair<List<A>, T> result = Pair.of(out, ops.empty());
                    return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
                });
            }

            @Override
            public String toString() { return "ListCodec[" + element + "]"; }
        };
    }

    /** The value under the key; missing is an error. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                return self.encodeStart(ops, input).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public String toString() { return "Field[" + name + ": " + self + "]"; }
        };
    }

    /** The value under the key if there; an absent value is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = self.parse(ops, value);
                return parsed.isSuccess() ? parsed.map(Optional::of)
                        : DataResult.error(() -> parsed.error().get().message(), Optional.empty());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> into) {
                if (input.isEmpty()) return DataResult.success(into);
                return self.encodeStart(ops, input.get()).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public String toString() { return "OptionalField[" + name + ": " + self + "]"; }
        };
    }

    /** The value under the key, or the default when absent; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
