// Stand-in for Minecraft's NbtOps: DataFixerUpper's DynamicOps over NBT tags, so codecs read and write saved data.
// Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }

    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }

    @Override
    public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    /**
     * Always builds a ListTag; Minecraft turns all-byte, all-int or all-long streams into
     * ByteArrayTag, IntArrayTag or LongArrayTag, and its ListTag rejects mixed types.
     */
    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(list.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()));
        return getStream(input).flatMap(s -> {
            java.util.List<Tag> tags = s.collect(Collectors.toList());
            if (!tags.stream().allMatch(t -> t instanceof NumericTag)) return DataResult.error(() -> "Not an int list: " + input);
            return DataResult.success(tags.stream().mapToInt(t -> ((NumericTag) t).getAsInt()));
        });
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(String key) { return c.get(key); }

            @Override
            public String toString() { return "MapLike[" + c + "]"; }
        });
    }

    @Override
    public DataResult<Map<String, Tag>> getMapEntries(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String key : c.getAllKeys()) out.put(key, c.get(key));
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, U> out = new LinkedHashMap<>();
            for (String key : c.getAllKeys()) out.put(key, convertTo(outOps, c.get(key)));
            return outOps.createMap(out);
        }
        if (input instanceof IntArrayTag a) return outOps.createIntList(IntStream.of(a.getAsIntArray()));
        // Byte and long arrays become generic lists here; Minecraft hands them to createByteList
        // and createLongList.
        if (input instanceof ListTag || input instanceof LongArrayTag || input instanceof ByteArrayTag) {
            return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(t -> convertTo(outOps, t)));
        }
        if (input instanceof StringTag s) return outOps.createString(s.getAsString());
        if (input instanceof ByteTag b) return outOps.createByte(b.getAsByte());
        if (input instanceof ShortTag s) return outOps.createShort(s.getAsShort());
        if (input instanceof IntTag i) return outOps.createInt(i.getAsInt());
        if (input instanceof LongTag l) return outOps.createLong(l.getAsLong());
        if (input instanceof FloatTag f) return outOps.createFloat(f.getAsFloat());
        if (input instanceof DoubleTag d) return outOps.createDouble(d.getAsDouble());
        return outOps.empty();
    }

    @Override
    public String toString() { return "NBT"; }
}
