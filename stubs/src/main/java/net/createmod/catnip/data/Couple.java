// Stand-in for Catnip's Couple (Create's utility library): a pair of two values of one type, picked by a
// boolean (true = first). Holds only what Railways Untold calls.
package net.createmod.catnip.data;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;

public class Couple<T> extends Pair<T, T> implements Iterable<T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T get(boolean first) { return first ? this.first : second; }

    public void set(boolean first, T value) {
        if (first) this.first = value;
        else second = value;
    }

    /** The same two values, second first. */
    public Couple<T> swap() { return create(second, first); }

    public <S> Couple<S> map(Function<T, S> function) {
        return create(function.apply(first), function.apply(second));
    }

    /** Both values, first then second (nulls included). */
    @Override
    public Iterator<T> iterator() { return Arrays.asList(first, second).iterator(); }
}
