// Stand-in for Catnip's Pair (Create's utility library): two values. Holds only what Railways Untold calls.
package net.createmod.catnip.data;

import java.util.Objects;

public class Pair<F, S> {
    protected F first;
    protected S second;

    protected Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() { return first; }

    public S getSecond() { return second; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() { return Objects.hash(first, second); }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
