// Stand-in for Minecraft's IntTag. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * New tag each call; Minecraft caches small values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(data); }
}
