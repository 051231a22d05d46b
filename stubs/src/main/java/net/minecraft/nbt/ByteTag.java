// Stand-in for Minecraft's ByteTag. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Always new here; the game caches each byte's tag.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(data); }
}
