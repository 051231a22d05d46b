package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.util.PathClearanceScanner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Path scanning and validation for station placement.
 */
class StationPathValidator {
    /**
     * Result of a path scan. reason is null on success and only carries text when clear is false.
     */
    record PathScanResult(boolean clear, String reason) {
        static PathScanResult success() { return new PathScanResult(true, null); }
        static PathScanResult blocked(String reason) { return new PathScanResult(false, reason); }
    }

    /**
     * isClear and isDeferred are never both true. missingChunks is empty unless the result is a
     * deferral.
     */
    record ExitValidationResult(boolean isClear, boolean isDeferred, List<ChunkPos> missingChunks) {
        static ExitValidationResult clear() { return new ExitValidationResult(true, false, List.of()); }
        static ExitValidationResult blocked() { return new ExitValidationResult(false, false, List.of()); }
        static ExitValidationResult needsDefer(List<ChunkPos> missing) { return new ExitValidationResult(false, true, missing); }
    }

    /**
     * Validates that the exit corridor is clear from structures.
     * Checks up to 2 chunks past the exit point in the exit direction.
     */
    static ExitValidationResult validateExitCorridor(BlockPos exitPoint, Direction exitDirection, ServerLevel level) {
        // The exit point is converted to chunk coordinates so that stepping by the direction moves
        // one whole chunk at a time.
        int exitChunkX = ChunkCoordinateUtil.getChunkX(exitPoint.getX());
        int exitChunkZ = ChunkCoordinateUtil.getChunkZ(exitPoint.getZ());
        List<ChunkPos> missingChunks = new ArrayList<>();

        // Check 1 and 2 chunks past exit
        for (int i = 1; i <= 2; i++) {
            // For example, an exit in chunk (5, 3) heading EAST checks chunks (6, 3) and (7, 3).
            int checkChunkX = exitChunkX + exitDirection.getStepX() * i;
            int checkChunkZ = exitChunkZ + exitDirection.getStepZ() * i;

            Boolean isClear = VillageEdgeFinder.isChunkClear(level, checkChunkX, checkChunkZ);
            // A null answer means the chunk has no recorded scan yet. This is not a failure, so
            // the loop keeps going.
            if (isClear == null) {
                // Chunk not yet scanned
                missingChunks.add(new ChunkPos(checkChunkX, checkChunkZ));
            } else if (!isClear) {
                // Chunk has structure - abort
                return ExitValidationResult.blocked();
            }
            // If clear, continue checking further chunks
        }

        // If we have missing chunks but no blocked chunks, need to defer
        if (!missingChunks.isEmpty()) {
            // Deferral is only reached when no checked chunk was blocked. A blocked chunk returns
            // at once, even if an earlier chunk was missing.
            return ExitValidationResult.needsDefer(missingChunks);
        }

        return ExitValidationResult.clear();
    }

    /**
     * Validates that the full approach path is clear of structures.
     * Scans each segment using segment-type-aware scanning (curves vs straights).
     *
     * @param path The approach path to validate
     * @param level The server level for terrain queries
     * @return PathScanResult indicating if path is clear
     */
    static PathScanResult validateApproachPath(PlannedPath path, ServerLevel level) {
        // Scan each segment using the segment-type-aware scanner
        for (int i = 0; i < path.segments.size(); i++) {
            // The first blocked segment stops the scan, and later segments are not checked. An
            // empty segment list passes.
            PathSegment segment = path.segments.get(i);
            BlockPos segmentStart = segment.getStart();
            BlockPos segmentEnd = segment.getEndPosition();
            Direction segmentDir = segment.getStartDirection();

            // Determine scan method based on segment type
            PathScanResult scanResult = scanPathSegment(
                level, segmentStart, segmentEnd, segmentDir, segment.type);

            if (!scanResult.clear()) {
                // The reason names the segment index and type so the failing piece of the path can
                // be located.
                return PathScanResult.blocked("segment " + i + " (" +
                    segment.type + "): " + scanResult.reason());
            }
        }

        return PathScanResult.success();
    }

    /**
     * Scans a single path segment for structures using appropriate method.
     */
    private static PathScanResult scanPathSegment(ServerLevel level, BlockPos start, BlockPos end,
                                                   Direction direction, PathSegment.Type segmentType) {
        PathClearanceScanner.ScanResult scan;

        // Only CURVE and SCURVE_45 use the curved scan. Every other type is scanned as a straight
        // line along the segment's start direction.
        if (segmentType == PathSegment.Type.CURVE || segmentType == PathSegment.Type.SCURVE_45) {
            scan = PathClearanceScanner.scanCurvedPathForStructures(level, start, end);
        } else {
            scan = PathClearanceScanner.scanPathForStructures(level, start, end, direction);
        }

        // This is checked before isClear so that unloaded terrain is reported apart from a real
        // building. Either way the segment counts as blocked, not deferred.
        if (scan.isUnloadedChunk()) {
            return PathScanResult.blocked("unloaded chunks at " + scan.obstruction());
        }
        if (!scan.isClear()) {
            return PathScanResult.blocked("building at " + scan.obstruction());
        }
        return PathScanResult.success();
    }

}
