// Stand-in for Minecraft's IntArrayTag. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    @Override
    public byte getId() { return TAG_INT_ARRAY; }

    @Override
    public Tag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override
    public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Prints like [1, 2]; Minecraft prints SNBT such as [I;1,2].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
}
