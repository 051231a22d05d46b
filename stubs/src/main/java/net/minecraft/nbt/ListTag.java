// Stand-in for Minecraft's ListTag: a list of tags of one type. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() { return TAG_LIST; }

    public int getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag t) { return list.set(i, t); }

    /**
     * Accepts a tag of any type; Minecraft's ListTag throws when the type differs from that of the
     * list's elements.
     */
    @Override
    public void add(int i, Tag t) { list.add(i, t); }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.getAsString() : "";
    }

    public int getInt(int i) {
        return i >= 0 && i < size() && get(i) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public double getDouble(int i) {
        return i >= 0 && i < size() && get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public String toString() { return list.toString(); }
}
