/*
 * Builds a grid of square cells around a route's start and target for a path search. Each cell is
 * marked blocked or given an entry penalty from predicted structures and track boxes. Height,
 * ocean and river data for a cell are sampled only when first asked for. build sizes the grid with
 * a margin and allocates the arrays. It then stamps structures, soft track boxes and hard track
 * boxes, and unblocks the start and goal cells last. Cells use the flat index iz * nx + ix, and
 * worldX/worldZ give a cell's minimum corner. restrictToCorridor can later block every cell far
 * from a given polyline.
 */
package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class TerrainCostField {

    // Marks a height cell whose terrain has not been sampled yet.
    private static final int UNSAMPLED = Integer.MIN_VALUE;

    private final NoiseTerrainSampler sampler;
    private final int cell;
    private final int gridMinX;
    private final int gridMinZ;
    private final int nx;
    private final int nz;

    /**
     * Per-cell arrays indexed by index(ix, iz). Every entry of heights starts as UNSAMPLED and is
     * filled by height() on first use.
     */
    private final int[] heights;
    /**
     * True where a search must not enter; TerrainFollowCost gives an infinite edge cost into such
     * a cell.
     */
    private final boolean[] blocked;
    /**
     * Summed extra cost for entering a cell. Stamps add to it, so overlapping boxes stack.
     */
    private final double[] enterPenalty;
    // Lazy flags: 0 = not sampled, 1 = no, 2 = yes.
    private final byte[] oceanFlag;
    private final byte[] riverFlag;

    private final int startCell;
    private final int goalCell;
    private final BlockPos start;
    private final BlockPos target;

    private TerrainCostField(NoiseTerrainSampler sampler, int cell,
                             int gridMinX, int gridMinZ, int nx, int nz,
                             BlockPos start, BlockPos target) {
        this.sampler = sampler;
        this.cell = cell;
        this.gridMinX = gridMinX;
        this.gridMinZ = gridMinZ;
        this.nx = nx;
        this.nz = nz;
        this.heights = new int[nx * nz];
        this.blocked = new boolean[nx * nz];
        this.enterPenalty = new double[nx * nz];
        this.oceanFlag = new byte[nx * nz];
        this.riverFlag = new byte[nx * nz];
        Arrays.fill(heights, UNSAMPLED);
        // cellX/cellZ read cell, gridMinX and gridMinZ, so those must be assigned first. build
        // pads the endpoints by the margin, so these indices land inside the grid.
        this.startCell = index(cellX(start.getX()), cellZ(start.getZ()));
        this.goalCell = index(cellX(target.getX()), cellZ(target.getZ()));
        this.start = start;
        this.target = target;
    }

    /**
     * Uses an 8-block cell.
     */
    public static TerrainCostField build(NoiseTerrainSampler sampler,
                                         BlockPos start, BlockPos target,
                                         int searchRadius,
                                         List<NoiseStructureScanner.PredictedStructure> structures,
                                         List<int[]> trackBoxes) {
        return build(sampler, start, target, searchRadius, structures, trackBoxes, 8);
    }

    /**
     * Without city tunnelling, lostcity footprints become hard boxes.
     */
    public static TerrainCostField build(NoiseTerrainSampler sampler,
                                         BlockPos start, BlockPos target,
                                         int searchRadius,
                                         List<NoiseStructureScanner.PredictedStructure> structures,
                                         List<int[]> trackBoxes, int cell) {
        return build(sampler, start, target, searchRadius, structures, trackBoxes, cell, false);
    }

    /**
     * Passes no hard track boxes.
     */
    public static TerrainCostField build(NoiseTerrainSampler sampler,
                                         BlockPos start, BlockPos target,
                                         int searchRadius,
                                         List<NoiseStructureScanner.PredictedStructure> structures,
                                         List<int[]> trackBoxes, int cell,
                                         boolean cityUnderTunnel) {
        return build(sampler, start, target, searchRadius, structures, trackBoxes, List.of(), cell, cityUnderTunnel);
    }

    public static TerrainCostField build(NoiseTerrainSampler sampler,
                                         BlockPos start, BlockPos target,
                                         int searchRadius,
                                         List<NoiseStructureScanner.PredictedStructure> structures,
                                         List<int[]> trackBoxes,
                                         List<int[]> hardTrackBoxes, int cell,
                                         boolean cityUnderTunnel) {
        // The margin is 30% of the straight-line distance, kept between 256 and 384, and capped at
        // searchRadius when that exceeds 256. For example, a 1000-block route gives 300, which
        // becomes 280 with searchRadius 280; with searchRadius 100 it stays at 300.
        double routeLen = Math.sqrt((double) (target.getX() - start.getX()) * (target.getX() - start.getX())
            + (double) (target.getZ() - start.getZ()) * (target.getZ() - start.getZ()));
        int margin = (int) Math.max(256, routeLen * 0.30);
        margin = Math.min(margin, 384);
        margin = Math.min(margin, Math.max(256, searchRadius));
        int minX = Math.min(start.getX(), target.getX()) - margin;
        int minZ = Math.min(start.getZ(), target.getZ()) - margin;
        int maxX = Math.max(start.getX(), target.getX()) + margin;
        int maxZ = Math.max(start.getZ(), target.getZ()) + margin;

        // Bounds are snapped to cell multiples with floorDiv, so negatives round down. The max
        // side is pushed out one cell and nx counts both ends. For example, minX -300, maxX 700,
        // cell 8 gives gridMinX -304, gridMaxX 704, nx 127.
        int gridMinX = Math.floorDiv(minX, cell) * cell;
        int gridMinZ = Math.floorDiv(minZ, cell) * cell;
        int gridMaxX = Math.floorDiv(maxX, cell) * cell + cell;
        int gridMaxZ = Math.floorDiv(maxZ, cell) * cell + cell;
        int nx = (gridMaxX - gridMinX) / cell + 1;
        int nz = (gridMaxZ - gridMinZ) / cell + 1;

        TerrainCostField field = new TerrainCostField(sampler, cell, gridMinX, gridMinZ, nx, nz, start, target);
        field.stampStructures(structures, cityUnderTunnel);
        field.stampTracks(trackBoxes);
        field.stampHardTracks(hardTrackBoxes);
        // Stamps only add penalty or set blocked, so the endpoint cells are reopened last,
        // overriding any box laid over them.
        field.blocked[field.startCell] = false;
        field.blocked[field.goalCell] = false;
        return field;
    }

    /**
     * Blocks every open cell whose corner is farther than bandWidth blocks from the path polyline,
     * and reopens start and goal afterwards. A null path or one with fewer than two points changes
     * nothing. Cells are only ever added to blocked, so repeated calls narrow the corridor.
     */
    public void restrictToCorridor(List<BlockPos> path, int bandWidth) {
        if (path == null || path.size() < 2) return;
        double band = bandWidth;
        for (int iz = 0; iz < nz; iz++) {
            for (int ix = 0; ix < nx; ix++) {
                int idx = index(ix, iz);
                if (blocked[idx]) continue;
                if (distanceToPolyline(worldX(ix), worldZ(iz), path) > band) {
                    blocked[idx] = true;
                }
            }
        }
        blocked[startCell] = false;
        blocked[goalCell] = false;
    }

    /**
     * Maps cell indices to their corner positions at y 0; a null array gives an empty list.
     */
    public List<BlockPos> cellPathToWorld(int[] cellPath) {
        List<BlockPos> pts = new ArrayList<>(cellPath == null ? 0 : cellPath.length);
        if (cellPath == null) return pts;
        for (int idx : cellPath) {
            pts.add(new BlockPos(worldX(cellIx(idx)), 0, worldZ(cellIz(idx))));
        }
        return pts;
    }

    /**
     * Takes the minimum over consecutive segments. With fewer than two points the loop never runs
     * and the result is infinity.
     */
    private static double distanceToPolyline(int px, int pz, List<BlockPos> path) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < path.size() - 1; i++) {
            best = Math.min(best, pointToSegmentDistance(px, pz,
                path.get(i).getX(), path.get(i).getZ(),
                path.get(i + 1).getX(), path.get(i + 1).getZ()));
        }
        return best;
    }

    /**
     * Projects the point onto the segment, clamping t to [0,1] so the ends act as the nearest
     * points. A zero-length segment uses its start. For example, point (5,5) to segment
     * (0,0)-(10,0) gives t 0.5, closest point (5,0) and distance 5.
     */
    private static double pointToSegmentDistance(int px, int pz, int ax, int az, int bx, int bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lenSq = dx * dx + dz * dz;
        double t = lenSq <= 0 ? 0 : ((px - ax) * dx + (pz - az) * dz) / lenSq;
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * dx;
        double cz = az + t * dz;
        return Math.hypot(px - cx, pz - cz);
    }

    /**
     * Street footprints add 25 per cell. City footprints add 600 per cell when cityUnderTunnel,
     * and otherwise each box is blocked with a halo. Any other structure is merged into one box.
     * That box adds 200 per cell when it lies within AVOIDANCE_BODY of the start or target, and is
     * blocked otherwise, so a route can still begin or end beside it.
     */
    private void stampStructures(List<NoiseStructureScanner.PredictedStructure> structures, boolean cityUnderTunnel) {
        if (structures == null) {
            return;
        }
        for (NoiseStructureScanner.PredictedStructure s : structures) {
            String name = s.structureSetName();
            if ("lostcity_street".equals(name)) {
                stampSoftBoxes(s.footprint(), 25);
            } else if ("lostcity".equals(name)) {
                List<BoundingBox> footprint = s.footprint();
                if (cityUnderTunnel) {
                    stampSoftBoxes(footprint, 600);
                } else if (footprint != null) {
                    for (BoundingBox b : footprint) {
                        stampHardBox(new int[]{b.minX(), b.minZ(), b.maxX(), b.maxZ()});
                    }
                }
            } else {
                int[] box = footprintBox(s);
                if (boxTouchesEndpoint(box)) {
                    stampSoftBox(box, 200);
                } else {
                    stampHardBox(box);
                }
            }
        }
    }

    /**
     * Tests the start and target against the box grown by AVOIDANCE_BODY on every side.
     */
    private boolean boxTouchesEndpoint(int[] box) {
        if (box == null) {
            return false;
        }
        int halo = AVOIDANCE_BODY;
        return containsExpanded(box, start, halo) || containsExpanded(box, target, halo);
    }

    private static boolean containsExpanded(int[] box, BlockPos p, int expand) {
        return p.getX() >= box[0] - expand
            && p.getX() <= box[2] + expand
            && p.getZ() >= box[1] - expand
            && p.getZ() <= box[3] + expand;
    }

    /**
     * Takes unclamped cell bounds. This check must run before clamping, because clamping would
     * pull a box lying wholly outside the grid onto its edge cells.
     */
    private boolean missesGrid(int c0x, int c0z, int c1x, int c1z) {
        return c1x < 0 || c0x >= nx || c1z < 0 || c0z >= nz;
    }

    /**
     * Adds costPerCell to every cell from the one holding the min corner to the one holding the
     * max corner, inclusive, clipped to the grid.
     */
    private void stampSoftBox(int[] box, double costPerCell) {
        if (missesGrid(cellX(box[0]), cellZ(box[1]), cellX(box[2]), cellZ(box[3]))) return;
        int c0x = clampX(cellX(box[0])), c0z = clampZ(cellZ(box[1]));
        int c1x = clampX(cellX(box[2])), c1z = clampZ(cellZ(box[3]));
        for (int iz = c0z; iz <= c1z; iz++) {
            for (int ix = c0x; ix <= c1x; ix++) {
                enterPenalty[index(ix, iz)] += costPerCell;
            }
        }
    }

    /**
     * Clearance in blocks, used as the hard-box halo and as the endpoint reach in
     * boxTouchesEndpoint.
     */
    private static final int AVOIDANCE_BODY = 16;

    // Blocks the cells the box reaches into and adds a penalty to a halo ring around them.
    private void stampHardBox(int[] box) {
        if (box == null) return;
        // The halo width is rounded up to whole cells: 2 cells for cell 8, and 1 cell for cell 32.
        int haloCells = (AVOIDANCE_BODY + cell - 1) / cell;
        if (missesGrid(cellX(box[0]) - haloCells, cellZ(box[1]) - haloCells,
                cellX(box[2]) + haloCells, cellZ(box[3]) + haloCells)) return;
        int c0x = clampX(cellX(box[0]) - haloCells), c0z = clampZ(cellZ(box[1]) - haloCells);
        int c1x = clampX(cellX(box[2]) + haloCells), c1z = clampZ(cellZ(box[3]) + haloCells);
        for (int iz = c0z; iz <= c1z; iz++) {
            for (int ix = c0x; ix <= c1x; ix++) {
                int wx = worldX(ix), wz = worldZ(iz);
                // A cell is inside when its span [wx, wx + cell) overlaps the box on both axes.
                // For example, with box minX 10 and cell 8, the cell at wx 8 is inside and the
                // cell at 0 is halo.
                boolean insideFootprint = wx > box[0] - cell && wx <= box[2] && wz > box[1] - cell && wz <= box[3];
                int idx = index(ix, iz);
                if (insideFootprint) {
                    blocked[idx] = true;
                } else {
                    // Halo cells add 200 each, stacking where boxes overlap.
                    enterPenalty[idx] += 200;
                }
            }
        }
    }

    /**
     * Applies stampSoftBox's rule to each footprint box, skipping boxes that lie off the grid.
     */
    private void stampSoftBoxes(List<BoundingBox> boxes, double costPerCell) {
        if (boxes == null) return;
        for (BoundingBox b : boxes) {
            if (missesGrid(cellX(b.minX()), cellZ(b.minZ()), cellX(b.maxX()), cellZ(b.maxZ()))) continue;
            int c0x = clampX(cellX(b.minX())), c0z = clampZ(cellZ(b.minZ()));
            int c1x = clampX(cellX(b.maxX())), c1z = clampZ(cellZ(b.maxZ()));
            for (int iz = c0z; iz <= c1z; iz++) {
                for (int ix = c0x; ix <= c1x; ix++) {
                    enterPenalty[index(ix, iz)] += costPerCell;
                }
            }
        }
    }

    /**
     * Each box is {minX, minZ, maxX, maxZ} and adds 120 per covered cell, so overlapping track
     * boxes stack.
     */
    private void stampTracks(List<int[]> trackBoxes) {
        if (trackBoxes == null) return;
        for (int[] box : trackBoxes) {
            if (missesGrid(cellX(box[0]), cellZ(box[1]), cellX(box[2]), cellZ(box[3]))) continue;
            int c0x = clampX(cellX(box[0])), c0z = clampZ(cellZ(box[1]));
            int c1x = clampX(cellX(box[2])), c1z = clampZ(cellZ(box[3]));
            for (int iz = c0z; iz <= c1z; iz++) {
                for (int ix = c0x; ix <= c1x; ix++) {
                    enterPenalty[index(ix, iz)] += 120;
                }
            }
        }
    }

    /**
     * Blocks each box with a halo, the same as a structure that lies away from the endpoints.
     */
    private void stampHardTracks(List<int[]> trackBoxes) {
        if (trackBoxes == null) return;
        for (int[] box : trackBoxes) {
            stampHardBox(box);
        }
    }

    // Returns {minX, minZ, maxX, maxZ}; without a footprint, a square around the center.
    private static int[] footprintBox(NoiseStructureScanner.PredictedStructure s) {
        List<BoundingBox> fp = s.footprint();
        if (fp != null && !fp.isEmpty()) {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BoundingBox b : fp) {
                minX = Math.min(minX, b.minX());
                minZ = Math.min(minZ, b.minZ());
                maxX = Math.max(maxX, b.maxX());
                maxZ = Math.max(maxZ, b.maxZ());
            }
            return new int[]{minX, minZ, maxX, maxZ};
        }
        BlockPos c = s.approximateCenter();
        // The default half-width is 48. A set named avoidance_zone:<n> uses n instead, and an
        // unparsable n keeps 48.
        int r = 48;
        if (s.structureSetName().startsWith("avoidance_zone:")) {
            try {
                r = Integer.parseInt(s.structureSetName().substring("avoidance_zone:".length()));
            } catch (NumberFormatException ignored) {}
        }
        return new int[]{c.getX() - r, c.getZ() - r, c.getX() + r, c.getZ() + r};
    }

    public int nx() { return nx; }
    public int nz() { return nz; }
    public int startCell() { return startCell; }
    public int goalCell() { return goalCell; }
    /**
     * Row-major flat index; cellIx and cellIz invert it.
     */
    public int index(int ix, int iz) { return iz * nx + ix; }
    public int cellIx(int idx) { return idx % nx; }
    public int cellIz(int idx) { return idx / nx; }

    public boolean inBounds(int ix, int iz) {
        return ix >= 0 && ix < nx && iz >= 0 && iz < nz;
    }

    public boolean isBlocked(int idx) {
        return blocked[idx];
    }

    public double enterPenalty(int idx) {
        return enterPenalty[idx];
    }

    /**
     * Samples the base height at the cell corner on the first call and caches it for later calls.
     */
    public int height(int ix, int iz) {
        int idx = index(ix, iz);
        int h = heights[idx];
        if (h != UNSAMPLED) {
            return h;
        }
        h = sampler.getBaseHeight(worldX(ix), worldZ(iz));
        heights[idx] = h;
        return h;
    }

    /**
     * Caches the sampler's answer as 1 or 2, so each cell is sampled at most once.
     */
    public boolean isOcean(int ix, int iz) {
        int idx = index(ix, iz);
        byte f = oceanFlag[idx];
        if (f != 0) {
            return f == 2;
        }
        boolean ocean = sampler.isLikelyOcean(worldX(ix), worldZ(iz));
        oceanFlag[idx] = (byte) (ocean ? 2 : 1);
        return ocean;
    }

    public boolean isRiver(int ix, int iz) {
        int idx = index(ix, iz);
        byte f = riverFlag[idx];
        if (f != 0) {
            return f == 2;
        }
        // The height check runs first, so isLikelyRiver is called only for cells below sea level
        // plus 8. The combined answer is what gets cached.
        boolean river = height(ix, iz) < sampler.getSeaLevel() + 8
            && sampler.isLikelyRiver(worldX(ix), worldZ(iz));
        riverFlag[idx] = (byte) (river ? 2 : 1);
        return river;
    }

    /**
     * Cell corner in world blocks. cellX/cellZ invert it with floorDiv, so negative offsets fall
     * into the cell below.
     */
    public int worldX(int ix) { return gridMinX + ix * cell; }
    public int worldZ(int iz) { return gridMinZ + iz * cell; }
    public int cellSize() { return cell; }

    private int cellX(int wx) { return Math.floorDiv(wx - gridMinX, cell); }
    private int cellZ(int wz) { return Math.floorDiv(wz - gridMinZ, cell); }
    /**
     * Clamps to valid indices; it is used only after missesGrid has rejected boxes lying wholly
     * outside the grid.
     */
    private int clampX(int ix) { return Math.max(0, Math.min(nx - 1, ix)); }
    private int clampZ(int iz) { return Math.max(0, Math.min(nz - 1, iz)); }
}
