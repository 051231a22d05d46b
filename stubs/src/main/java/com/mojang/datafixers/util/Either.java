// Stand-in for DataFixerUpper's Either: one of two values. Holds only what Railways Untold calls.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null, true); }

    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value, false); }

    public Optional<L> left() { return isLeft ? Optional.of(left) : Optional.empty(); }

    public Optional<R> right() { return isLeft ? Optional.empty() : Optional.of(right); }

    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return isLeft ? l.apply(left) : r.apply(right);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Either<?, ?> e && e.isLeft == isLeft && java.util.Objects.equals(isLeft ? left : right, isLeft ? e.left : e.right);
    }

    /**
     * The hash values differ from DataFixerUpper's Either, which hashes only the held value. This
     * stub also mixes in the side flag and the empty slot, so the same Left or Right gives a
     * different number here.
     */
    @Override
    public int hashCode() { return java.util.Objects.hash(isLeft, left, right); }

    @Override
    public String toString() { return isLeft ? "Left[" + left + "]" : "Right[" + right + "]"; }
}
