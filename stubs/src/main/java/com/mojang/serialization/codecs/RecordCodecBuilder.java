// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec built from named fields and their getters.
// Holds only what Railways Untold calls.
package com.mojang.serialization.codecs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;

/**
 * Builds a record codec from fields that each pair a getter with a MapCodec: combine makes one
 * MapCodec that decodes the fields in order, hands their values as an Object array to a
 * constructor, and encodes each getter's value into the same map. DataFixerUpper has no combine
 * method; it builds the record through the applicative Instance instead.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** The record's map codec: each field read and written under its name, the values given to the constructor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[fields.size()];
                List<String> errors = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    final int index = i;
                    values[i] = r.resultOrPartial(errors::add).orElse(null);
                    if (values[index] == null) return DataResult.error(() -> String.join("; ", errors));
                }
                O result = constructor.apply(values);
                return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> into) {
                DataResult<Map<String, T>> result = DataResult.success(into);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    RecordCodecBuilder raw = field;
                    result = result.flatMap(m -> (DataResult<Map<String, T>>) raw.codec.encode(raw.getter.apply(input), ops, m));
                }
                return result;
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /** What the builder function gets: gathers the fields with group(...). */
    public static final class Instance<O> {
        private Instance() {}

        /**
         * group exists here only for 2, 3, 4, 5, 7, 9, 10, 11 and 12 fields. DataFixerUpper's
         * Instance has it for every count from 1 to 16, so a record with 1, 6, 8 or more than 12
         * fields will not compile against this stub.
         */
        public <F1, F2> Products.P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Products.P2<>(f1, f2);
        }

        public <F1, F2, F3> Products.P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new Products.P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> Products.P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new Products.P4<>(f1, f2, f3, f4);
        }

        public <F1, F2, F3, F4, F5> Products.P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new Products.P5<>(f1, f2, f3, f4, f5);
        }

        public <F1, F2, F3, F4, F5, F6, F7> Products.P7<O, F1, F2, F3, F4, F5, F6, F7> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
            return new Products.P7<>(f1, f2, f3, f4, f5, f6, f7);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> Products.P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
            return new Products.P9<>(f1, f2, f3, f4, f5, f6, f7, f8, f9);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> Products.P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10) {
            return new Products.P10<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> Products.P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11) {
            return new Products.P11<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> Products.P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12) {
            return new Products.P12<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12);
        }

    }

}
