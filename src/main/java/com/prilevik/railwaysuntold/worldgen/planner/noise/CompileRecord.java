/*
 * Turns one route compile's diagnostic data into a text block with one field per line. The compact
 * constructor copies the corner list. serialize then writes the request fields and each corner on
 * an indented line, and either "route=none" or one indented line per leg plus a
 * predicted-structure count.
 */
package com.prilevik.railwaysuntold.worldgen.planner.noise;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Diagnostic record of one coarse route compile: the request, the corners found, the legs
 * made from them and how long it took. Written into soak anomaly bundles as {@code route.compile}.
 */
public record CompileRecord(long generation, BlockPos start, Direction heading, BlockPos target,
                            String method, List<BlockPos> corners, @Nullable CoarseRoute route,
                            long elapsedMs) {

    public CompileRecord {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list never
        // reach the record; a null list or a null corner throws NullPointerException here.
        corners = List.copyOf(corners);
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append("generation=").append(generation).append('\n');
        sb.append("start=").append(start.toShortString()).append(" heading=").append(heading).append('\n');
        sb.append("target=").append(target.toShortString()).append('\n');
        sb.append("method=").append(method).append(" elapsedMs=").append(elapsedMs).append('\n');
        sb.append("corners=").append(corners.size()).append('\n');
        for (BlockPos c : corners) sb.append("  ").append(c.toShortString()).append('\n');
        // A null route writes only this marker, without a leg count or a structure count.
        if (route == null) {
            sb.append("route=none\n");
        } else {
            sb.append("legs=").append(route.getSegments().size()).append('\n');
            for (CoarseRoute.CoarseSegment s : route.getSegments()) {
                // One line per leg: start, arrow, end, starting direction, elevation advice, then
                // the advised start and end Y joined by "..".
                sb.append("  ").append(s.geometry().start().toShortString()).append(" -> ")
                    .append(s.geometry().end().toShortString()).append(' ').append(s.geometry().startDirection())
                    .append(" advice=").append(s.elevation().elevationAdvice())
                    .append(" y=").append(s.elevation().advisedStartY()).append("..").append(s.elevation().advisedEndY())
                    .append('\n');
            }
            sb.append("predictedStructures=").append(route.getPredictedStructures().size()).append('\n');
        }
        return sb.toString();
    }
}
