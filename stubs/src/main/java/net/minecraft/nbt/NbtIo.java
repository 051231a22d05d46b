// Stand-in for Minecraft's NbtIo: gzip-compressed binary NBT files (the .nbt and .dat format). Holds only what Railways Untold calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /**
     * Leaves in open; Minecraft's version closes the stream it is given.
     */
    public static CompoundTag readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte type = data.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) Tag.read(type, data);
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readCompressed(in);
        }
    }

    /**
     * Finishes the gzip data but leaves out open; Minecraft's version closes the stream.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gzip);
        data.writeByte(Tag.TAG_COMPOUND);
        data.writeUTF("");
        tag.write(data);
        data.flush();
        gzip.finish();
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }
}
