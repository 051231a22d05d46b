/*
 * Captures every input that shapes a route plan as one immutable value and reduces it to a short,
 * order-stable hash. The factory turns station plans and predicted structures into plain positions
 * and chunk coordinates. stableHash writes the fields as delimited text in a fixed order and takes
 * a CRC32 of it, so equal inputs always give the same string.
 */
package com.prilevik.railwaysuntold.worldgen.planner.noise;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.village.StationPlan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

public record PlanSignature(BlockPos routeStart, BlockPos target,
                            Direction headDirection, boolean fromTrackTip,
                            @Nullable BlockPos lockedArrivalPos,
                            @Nullable Direction lockedArrivalDir,
                            List<BlockPos> alternativeArrivals,
                            boolean cityPassthrough,
                            Set<ChunkPos> extraStructureChunks) {

    /**
     * Copies both collections so later changes to the caller's lists cannot alter the signature.
     * List.copyOf and Set.copyOf throw on a null collection or null element, and the set copy
     * drops duplicates.
     */
    public PlanSignature {
        alternativeArrivals = List.copyOf(alternativeArrivals);
        extraStructureChunks = Set.copyOf(extraStructureChunks);
    }

    /**
     * A null locked plan leaves both arrival fields null. Alternatives keep their order. Several
     * structures in one chunk collapse to a single chunk entry.
     */
    public static PlanSignature of(BlockPos routeStart, BlockPos target,
                                   Direction headDirection, boolean fromTrackTip,
                                   @Nullable StationPlan lockedPlan,
                                   List<StationPlan> alternatives, boolean cityPassthrough,
                                   List<NoiseStructureScanner.PredictedStructure> extraStructures) {
        List<BlockPos> arrivals = alternatives.stream().map(StationPlan::arrivalPos).toList();
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (NoiseStructureScanner.PredictedStructure s : extraStructures) chunks.add(s.chunkPos());
        return new PlanSignature(routeStart, target, headDirection, fromTrackTip,
                lockedPlan == null ? null : lockedPlan.arrivalPos(),
                lockedPlan == null ? null : lockedPlan.arrivalDir(),
                arrivals, cityPassthrough, chunks);
    }

    public String stableHash() {
        StringBuilder sb = new StringBuilder(128);
        appendPos(sb, routeStart);
        appendPos(sb, target);
        sb.append(headDirection.getName()).append('|').append(fromTrackTip).append('|');
        appendPos(sb, lockedArrivalPos);
        sb.append(lockedArrivalDir == null ? "-" : lockedArrivalDir.getName()).append('|');
        // Alternatives are hashed in list order, so reordering the same arrivals gives a different
        // hash.
        for (BlockPos p : alternativeArrivals) appendPos(sb, p);
        sb.append(cityPassthrough).append('|');
        // Sort chunks so the hash does not depend on set iteration order
        List<ChunkPos> sorted = new ArrayList<>(extraStructureChunks);
        // Sorting by x and then z is total for chunk coordinates, so equal sets always produce
        // identical text.
        sorted.sort(Comparator.<ChunkPos>comparingInt(c -> c.x).thenComparingInt(c -> c.z));
        for (ChunkPos c : sorted) sb.append(c.x).append(',').append(c.z).append('|');
        CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        // A CRC32 value fits in 32 bits, and the format pads it with zeros to exactly eight
        // lowercase hex digits. For example, 0x1a2b becomes "00001a2b". Different signatures can
        // still collide.
        return String.format("%08x", crc.getValue());
    }

    /**
     * Writes "x,y,z|", for example "1,64,-3|", or "-|" for null. A missing position therefore
     * still takes one delimited slot and keeps the later fields aligned.
     */
    private static void appendPos(StringBuilder sb, @Nullable BlockPos p) {
        if (p == null) { sb.append("-|"); return; }
        sb.append(p.getX()).append(',').append(p.getY()).append(',').append(p.getZ()).append('|');
    }
}
