// Stand-in for DataFixerUpper's Products: the fields gathered by RecordCodecBuilder.Instance.group, applied to a
// constructor. Holds only what Railways Untold calls (groups of 1 to 12 fields).
package com.mojang.datafixers;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * DataFixerUpper's Products defines groups of every size from 1 to 16 fields, each field kept as
 * its own typed member with an and method that adds one more. This stub has only groups of 2, 3,
 * 4, 5, 7, 9, 10, 11 and 12 fields, with no and method, and each keeps its fields as one list in
 * group order.
 */
public final class Products {
    private Products() {}

    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P2(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            this.fields = List.of(f1, f2);
        }

        /**
         * The instance argument is ignored in this stub. In DataFixerUpper, apply hands the fields
         * and the constructor to that instance's applicative methods. Here
         * RecordCodecBuilder.combine joins the field list directly and passes the decoded values
         * to the constructor in list order, so a[0] belongs to f1, a[1] to f2, and so on. Each
         * apply method below behaves the same way.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1]));
        }
    }

    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P3(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            this.fields = List.of(f1, f2, f3);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<F1, F2, F3, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2]));
        }
    }

    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P4(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            this.fields = List.of(f1, f2, f3, f4);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<F1, F2, F3, F4, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3]));
        }
    }

    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P5(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            this.fields = List.of(f1, f2, f3, f4, f5);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4]));
        }
    }

    public static final class P7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P7(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
            this.fields = List.of(f1, f2, f3, f4, f5, f6, f7);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<F1, F2, F3, F4, F5, F6, F7, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6]));
        }
    }

    public static final class P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P9(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
            this.fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8]));
        }
    }

    public static final class P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P10(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10) {
            this.fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9]));
        }
    }

    public static final class P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P11(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11) {
            this.fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10]));
        }
    }

    public static final class P12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P12(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12) {
            this.fields = List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, O> constructor) {
            return RecordCodecBuilder.combine(fields, a -> constructor.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11]));
        }
    }

}
