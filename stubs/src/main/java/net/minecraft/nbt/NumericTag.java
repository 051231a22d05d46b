// Stand-in for Minecraft's NumericTag and its number tags. Holds only what Railways Untold calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() { return getAsNumber().intValue(); }
    public long getAsLong() { return getAsNumber().longValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }

    @Override
    public Tag copy() { return this; }

    @Override
    public boolean equals(Object o) {
        // Via Number.equals, NaN equals NaN and 0.0 differs from -0.0; Minecraft compares with ==.
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }

    @Override
    public String toString() { return getAsNumber().toString(); }
}
