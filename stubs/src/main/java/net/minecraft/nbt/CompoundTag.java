// Stand-in for Minecraft's CompoundTag: named tags by key. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order for iteration, writing and toString; Minecraft keeps them in a
     * HashMap, whose order is unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    @Nullable
    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public void putUUID(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Nullable
    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        byte t = getTagType(key);
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }
    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(c);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Prints a Java map such as {a=1}; Minecraft prints SNBT.
     */
    @Override
    public String toString() { return tags.toString(); }
}
