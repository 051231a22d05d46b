// Stand-in for DataFixerUpper's DynamicOps: how values of one format (NBT here) are made and read.
// Holds only what Railways Untold and the codecs here call.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createIntList(IntStream values);

    DataResult<IntStream> getIntStream(T input);

    /** A map value from string keys to values, in the given order. */
    T createMap(Map<String, T> values);

    DataResult<MapLike<T>> getMap(T input);

    /** The input's keys and values, when it is map-shaped. */
    DataResult<Map<String, T>> getMapEntries(T input);

    /** Writes the value into this format's form of another format's value. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
