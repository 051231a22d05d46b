// Stand-in for Minecraft's StringTag. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(data); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override
    public String getAsString() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /**
     * Wraps in double quotes without escaping; Minecraft escapes and may use single quotes.
     */
    @Override
    public String toString() { return '"' + data + '"'; }
}
