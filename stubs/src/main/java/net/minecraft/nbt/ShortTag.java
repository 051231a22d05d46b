// Stand-in for Minecraft's ShortTag. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Always new here; the game caches small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(data); }
}
