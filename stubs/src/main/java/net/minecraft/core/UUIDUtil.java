// Stand-in for Minecraft's UUIDUtil: the UUID codec (four ints, as NBT stores UUIDs). Holds only what Railways Untold calls.
package net.minecraft.core;

import java.util.UUID;
import java.util.stream.IntStream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            s -> {
                int[] a = s.limit(5).toArray();
                if (a.length != 4) return DataResult.error(() -> "Input is not a list of 4 ints");
                return DataResult.success(new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
            },
            id -> IntStream.of((int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                    (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()));

    private UUIDUtil() {}
}
