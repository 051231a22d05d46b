// Stand-in for Minecraft's NBT Tag: the base of the named-binary-tag values. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11,
            TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    default String getAsString() {
        return toString();
    }

    /** Reads the payload of a tag of the given type (the binary NBT format NbtIo uses). */
    static Tag read(byte type, DataInput in) throws IOException {
        // Reads without size or depth limits; Minecraft counts bytes with an NbtAccounter and
        // throws past 512 levels of nesting.
        switch (type) {
            case TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case TAG_INT: return IntTag.valueOf(in.readInt());
            case TAG_LONG: return LongTag.valueOf(in.readLong());
            case TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case TAG_BYTE_ARRAY: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case TAG_STRING: return StringTag.valueOf(in.readUTF());
            case TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(elem, in));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != TAG_END) {
                    String key = in.readUTF();
                    c.put(key, read(t, in));
                }
                return c;
            }
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
