// Stand-in for Minecraft's DoubleTag. Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Always new here; the game reuses one zero tag.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }
}
