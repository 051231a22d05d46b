package com.prilevik.railwaysuntold.worldgen.train;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Assembles CarriageContraption data from a validated schematic.
 * Handles bogey detection, control block detection, grouping bogeys into
 * carriages, splitting blocks at carriage boundaries, and building per-carriage
 * contraption NBT for Create's carriage physics system.
 */
public class ContraptionAssembler {

    /**
     * Groups bogeys into carriages based on block connectivity.
     * Two bogeys are in the same carriage if there's a continuous chain of
     * non-air blocks connecting them.
     *
     * Algorithm:
     * 1. Build a set of all non-air block positions from the schematic
     * 2. Build a map of bogey positions to their indices
     * 3. Starting at the next ungrouped bogey, flood-fill outward through all
     *    block-adjacent positions. This naturally detects vertical
     *    connections for upside-down carriages without special-casing.
     * 4. Collect all reachable bogey indices as one carriage group
     * 5. If more than two bogeys are connected, pair them consecutively instead
     *
     * @return List of carriage groups, each containing bogey indices
     */
    static List<List<Integer>> groupBogeysIntoCarriages(
            List<BogeyDetection> bogeys,
            NbtSchematicLoader.LoadedSchematic schematic) {

        // Every non-air position counts as a possible link between bogeys, including track blocks
        // that are later left out of the carriage.
        Set<BlockPos> blockPositions = new HashSet<>();
        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!schematic.getBlock(x, y, z).isAir()) {
                        blockPositions.add(new BlockPos(x, y, z));
                    }
                }
            }
        }

        // Positions come from one grid scan, so each maps to exactly one index.
        Map<BlockPos, Integer> bogeyPositionToIndex = new HashMap<>();
        for (int i = 0; i < bogeys.size(); i++) {
            bogeyPositionToIndex.put(bogeys.get(i).pos, i);
        }

        List<List<Integer>> carriageGroups = new ArrayList<>();
        int i = 0;
        while (i < bogeys.size()) {
            BlockPos startPos = bogeys.get(i).pos;

            // Flood-fill from bogey position through all block-adjacent non-air positions
            // (6-directional: N/S/E/W/up/down). This discovers all connected blocks
            // in the schematic, including vertical connections for upside-down carriages.
            Set<BlockPos> visited = new HashSet<>();
            Deque<BlockPos> queue = new ArrayDeque<>();
            queue.add(startPos);
            visited.add(startPos);
            // A TreeSet keeps indices ascending. The group's first element is its lowest sorted
            // index (the carriage anchor) and its last is its highest.
            Set<Integer> foundBogeyIndices = new TreeSet<>();
            foundBogeyIndices.add(i);

            while (!queue.isEmpty()) {
                BlockPos pos = queue.poll();
                for (Direction dir : Direction.values()) {
                    BlockPos neighbor = pos.relative(dir);
                    // visited.add runs first, so air and out-of-schematic neighbours are also
                    // marked and tested only once. Only non-air positions are queued.
                    if (visited.add(neighbor) && blockPositions.contains(neighbor)) {
                        queue.add(neighbor);
                        Integer bogeyIdx = bogeyPositionToIndex.get(neighbor);
                        if (bogeyIdx != null) {
                            foundBogeyIndices.add(bogeyIdx);
                        }
                    }
                }
            }

            List<Integer> group = new ArrayList<>(foundBogeyIndices);

            // For example, five connected bogeys with indices 0..4 become [0,1], [2,3] and [4].
            if (group.size() > 2) {
                // More than two bogeys in one connected group:
                // fall back to consecutive pairing by position order.
                TrackLogger.info("[CAR-ORDER] All {} bogeys connected, using consecutive pairing", group.size());
                carriageGroups.addAll(groupByConsecutivePairs(group));
                // Resumes after the highest index in the group, so every index at or below it is
                // treated as already grouped.
                i = group.get(group.size() - 1) + 1;
                continue;
            }

            carriageGroups.add(group);
            // Skip to the next bogey after the last one in this group
            i = group.get(group.size() - 1) + 1;
        }

        return carriageGroups;
    }

    /**
     * Fallback for single-connected-group case: pairs consecutive bogeys by position order.
     * This handles trains where all bogeys are connected through block chains.
     */
    private static List<List<Integer>> groupByConsecutivePairs(List<Integer> indices) {
        List<List<Integer>> groups = new ArrayList<>();
        // Steps by two over the sorted indices. An odd count leaves the last index alone, so
        // [3,4,5] gives [3,4] and [5].
        for (int g = 0; g < indices.size(); g += 2) {
            if (g + 1 < indices.size()) {
                List<Integer> pair = new ArrayList<>();
                pair.add(indices.get(g));
                pair.add(indices.get(g + 1));
                groups.add(pair);
            } else {
                // Odd bogey out gets a carriage of its own
                groups.add(new ArrayList<>(List.of(indices.get(g))));
            }
        }
        return groups;
    }

    /**
     * Calculates carriage boundaries as midpoints between adjacent carriage groups
     * along the assembly axis. Each carriage gets a range [segStart, segEnd].
     */
    static List<int[]> calculateCarriageBoundaries(
            List<BogeyDetection> bogeys,
            List<List<Integer>> carriageGroups,
            Direction direction,
            int axisMin, int axisMax) {

        List<int[]> boundaries = new ArrayList<>();
        for (int c = 0; c < carriageGroups.size(); c++) {
            int segStart;
            if (c == 0) {
                segStart = axisMin;
            } else {
                // Midpoint between last bogey of previous carriage and first bogey of this carriage
                List<Integer> prevGroup = carriageGroups.get(c - 1);
                int prevLastBogeyIdx = prevGroup.get(prevGroup.size() - 1);
                int curFirstBogeyIdx = carriageGroups.get(c).get(0);
                int prevLastPos = DirectionUtil.getPositionAlongAxis(bogeys.get(prevLastBogeyIdx).pos, direction);
                int curFirstPos = DirectionUtil.getPositionAlongAxis(bogeys.get(curFirstBogeyIdx).pos, direction);
                // Rounds the midpoint up so this range starts one past where the previous one
                // ends. With bogeys ascending along the axis, a last bogey at 5 and a first bogey
                // at 10 give a start of 8, while the previous carriage's end is (5+10-1)/2 = 7.
                // Bogeys at 4 and 10 give 7 and 6. Either way the ranges touch without
                // overlapping.
                segStart = (prevLastPos + curFirstPos + 1) / 2;
            }

            int segEnd;
            if (c == carriageGroups.size() - 1) {
                segEnd = axisMax;
            } else {
                // Midpoint between last bogey of this carriage and first bogey of next carriage
                List<Integer> thisGroup = carriageGroups.get(c);
                int curLastBogeyIdx = thisGroup.get(thisGroup.size() - 1);
                int nextFirstBogeyIdx = carriageGroups.get(c + 1).get(0);
                int curLastPos = DirectionUtil.getPositionAlongAxis(bogeys.get(curLastBogeyIdx).pos, direction);
                int nextFirstPos = DirectionUtil.getPositionAlongAxis(bogeys.get(nextFirstBogeyIdx).pos, direction);
                // Rounds the midpoint down. Together with the +1 in the start formula, this puts
                // each axis position in exactly one carriage.
                segEnd = (curLastPos + nextFirstPos - 1) / 2;
            }

            boundaries.add(new int[]{segStart, segEnd});
        }
        return boundaries;
    }

    /**
     * Returns the schematic dimension along the given axis direction.
     */
    private static int getSchematicAxisExtent(NbtSchematicLoader.LoadedSchematic schematic,
            Direction direction) {
        // The Y case is reached only through a vertical default direction.
        return switch (direction.getAxis()) {
            case X -> schematic.getWidth();
            case Z -> schematic.getLength();
            case Y -> schematic.getHeight();
        };
    }

    /**
     * Checks if a position along the assembly axis falls within a carriage's range.
     */
    private static boolean isInCarriageRange(int x, int y, int z,
            Direction direction, int segStart, int segEnd) {
        int pos = switch (direction.getAxis()) {
            case X -> x;
            case Z -> z;
            case Y -> y;
        };
        // Both ends are inclusive, matching the closed ranges from calculateCarriageBoundaries.
        return pos >= segStart && pos <= segEnd;
    }

    /**
     * Detects controls within a specific carriage's segment range.
     */
    private static ControlsDetection detectControlsInRange(
            NbtSchematicLoader.LoadedSchematic schematic,
            Direction assemblyDirection,
            int segStart, int segEnd) {

        boolean hasForward = false;
        boolean hasBackward = false;

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, assemblyDirection, segStart, segEnd)) {
                        continue;
                    }
                    BlockState state = schematic.getBlock(x, y, z);
                    if (state.getBlock() instanceof ControlsBlock) {
                        Direction facing = state.getValue(ControlsBlock.FACING);
                        if (facing.getAxis() == assemblyDirection.getAxis()) {
                            if (facing == assemblyDirection) {
                                hasForward = true;
                            } else {
                                hasBackward = true;
                            }
                        }
                    }
                }
            }
        }
        return new ControlsDetection(hasForward, hasBackward);
    }

    /**
     * Filters seat positions to those within a carriage's range.
     */
    private static List<BlockPos> filterSeatsByRange(List<BlockPos> seats,
            Direction direction, int segStart, int segEnd) {
        // Seats stay in schematic coordinates here. The anchor shift is applied when the NBT is
        // built.
        List<BlockPos> filtered = new ArrayList<>();
        for (BlockPos seat : seats) {
            if (isInCarriageRange(seat.getX(), seat.getY(), seat.getZ(),
                    direction, segStart, segEnd)) {
                filtered.add(seat);
            }
        }
        return filtered;
    }

    /**
     * Filters glue boxes to those whose center lies within a carriage's range.
     */
    private static List<AABB> filterGlueBoxesByRange(List<AABB> glueBoxes,
            Direction direction, int segStart, int segEnd) {
        List<AABB> filtered = new ArrayList<>();
        for (AABB box : glueBoxes) {
            double center = switch (direction.getAxis()) {
                case X -> box.getCenter().x;
                case Z -> box.getCenter().z;
                case Y -> box.getCenter().y;
            };
            // A block at segEnd spans segEnd to segEnd+1, so the upper limit is widened by one. A
            // box from x=3 to x=6 has its center at 4.5 and belongs to the range [3,5]. A center
            // exactly on a shared edge, such as 8.0 between [0,7] and [8,12], satisfies both
            // ranges.
            if (center >= segStart && center <= segEnd + 1) {
                filtered.add(box);
            }
        }
        return filtered;
    }

    /**
     * Assembles per-carriage contraption data and the bogey layout from a schematic.
     */
    public static TrainValidationData.ValidationResult assembleFromSchematic(
            NbtSchematicLoader.LoadedSchematic schematic,
            Direction defaultAssemblyDirection,
            List<AABB> glueBoxes) {

        // Step 1: Detect bogeys
        List<BogeyDetection> bogeyDetections = detectBogeys(schematic);
        // Every later step reads the first bogey of each group, so an empty list has to stop here.
        if (bogeyDetections.isEmpty()) {
            return TrainValidationData.ValidationResult.failure("No bogey blocks found in schematic");
        }

        // Step 2: Determine assembly direction from bogey layout
        Direction assemblyDirection = determineAssemblyDirection(bogeyDetections, schematic, defaultAssemblyDirection);

        // Step 3: Sort bogeys along axis
        sortBogeysByAxis(bogeyDetections, assemblyDirection);
        // The order logged here is the order that grouping, anchors and boundaries rely on: after
        // the sort, index order equals axis order.
        for (int i = 0; i < bogeyDetections.size(); i++) {
            var bd = bogeyDetections.get(i);
            TrackLogger.info("[CAR-ORDER] Sorted bogey {}: pos={}, type={}, signedPos={}",
                i, bd.pos, bd.bogeyType,
                DirectionUtil.getSignedPositionAlongAxis(bd.pos, assemblyDirection));
        }

        // Step 4: Group bogeys into carriages by block connectivity
        List<List<Integer>> carriageGroups = groupBogeysIntoCarriages(bogeyDetections, schematic);
        TrackLogger.info("[CAR-ORDER] Carriage groups (bogey indices): {}", carriageGroups);

        // Step 5: Detect controls
        ControlsDetection controls = detectControls(schematic, assemblyDirection);
        // This check covers the whole schematic, so a single carriage may still have no controls
        // of its own.
        if (!controls.hasForward && !controls.hasBackward) {
            return TrainValidationData.ValidationResult.failure(
                "No train controls found, or controls are not aligned with assembly direction. " +
                "Assembly direction was: " + assemblyDirection);
        }

        // Step 6: Detect seats
        List<BlockPos> seatPositions = detectSeats(schematic);

        // Step 7: Calculate carriage boundaries along the assembly axis
        int axisExtent = getSchematicAxisExtent(schematic, assemblyDirection);
        // Indices run from 0 to extent-1, so the first and last carriages also take any blocks
        // overhanging past their outer bogeys.
        List<int[]> boundaries = calculateCarriageBoundaries(
            bogeyDetections, carriageGroups, assemblyDirection, 0, axisExtent - 1);

        // Step 8: Build per-carriage contraption data
        List<TrainValidationData.CarriageContraptionData> carriageContraptions = new ArrayList<>();

        for (int c = 0; c < boundaries.size(); c++) {
            int[] bounds = boundaries.get(c);
            int segStart = bounds[0];
            int segEnd = bounds[1];

            // Anchor = first bogey position for this carriage
            List<Integer> group = carriageGroups.get(c);
            // Every position written for this carriage (blocks, seats, actors, glue, bounds and
            // sounds) is shifted by this anchor, so the anchor bogey sits at the origin.
            var anchorOffset = bogeyDetections.get(group.get(0)).pos;
            TrackLogger.info("[CAR-ORDER] Carriage {} boundary: segStart={}, segEnd={}, anchor={}, bogeyIndices={}",
                c, segStart, segEnd, anchorOffset, group);

            // Per-carriage detection
            ControlsDetection carriageControls = detectControlsInRange(schematic, assemblyDirection, segStart, segEnd);
            List<BlockPos> carriageSeats = filterSeatsByRange(seatPositions, assemblyDirection, segStart, segEnd);

            // Build per-carriage contraption NBT (offset blocks relative to anchor)
            CompoundTag carriageNbt = buildCarriageContraptionNbt(
                schematic, carriageControls, carriageSeats,
                assemblyDirection, anchorOffset, segStart, segEnd);

            // Filter and transform glue boxes
            List<AABB> carriageGlue = filterGlueBoxesByRange(
                glueBoxes != null ? glueBoxes : new ArrayList<>(),
                assemblyDirection, segStart, segEnd);
            // Transform glue boxes relative to anchor
            List<AABB> transformedGlue = new ArrayList<>();
            for (AABB box : carriageGlue) {
                transformedGlue.add(box.move(-anchorOffset.getX(), -anchorOffset.getY(),
                    -anchorOffset.getZ()));
            }

            carriageContraptions.add(new TrainValidationData.CarriageContraptionData(
                carriageNbt, carriageControls.hasForward, carriageControls.hasBackward, transformedGlue));
        }

        // Step 9: Build bogey summary
        List<TrainValidationData.BogeyInfo> bogeyInfos = new ArrayList<>();
        List<Integer> bogeysPerCarriage = new ArrayList<>();

        for (List<Integer> group : carriageGroups) {
            bogeysPerCarriage.add(group.size());
            var anchor = bogeyDetections.get(group.get(0)).pos;
            for (int idx : group) {
                BogeyDetection bd = bogeyDetections.get(idx);
                bogeyInfos.add(new TrainValidationData.BogeyInfo(
                    bd.pos.subtract(anchor), bd.bogeyType, bd.bogeyData, bd.upsideDown));
            }
        }

        // Inter-carriage spacings (last bogey of carriage N to first bogey of carriage N+1)
        List<Integer> interCarriageSpacings = new ArrayList<>();
        for (int c = 0; c < carriageGroups.size() - 1; c++) {
            List<Integer> thisGroup = carriageGroups.get(c);
            List<Integer> nextGroup = carriageGroups.get(c + 1);
            int lastBogeyIdx = thisGroup.get(thisGroup.size() - 1);
            int firstBogeyIdx = nextGroup.get(0);
            int lastPos = DirectionUtil.getPositionAlongAxis(bogeyDetections.get(lastBogeyIdx).pos, assemblyDirection);
            int nextPos = DirectionUtil.getPositionAlongAxis(bogeyDetections.get(firstBogeyIdx).pos, assemblyDirection);
            // Absolute distance: a last bogey at 7 and a next first bogey at 12 give 5.
            interCarriageSpacings.add(Math.abs(nextPos - lastPos));
        }

        // Bogey spacing: distance between the first and last bogey along the axis
        int bogeySpacing = calculateBogeySpacing(bogeyDetections, assemblyDirection);

        // Train height
        int trainHeight = schematic.getHeight();

        // CONTRAPTION-PRE: full dump before returning the ValidationResult
        TrackLogger.info("[CONTRAPTION-PRE] assemblyDirection={}, bogeyCount={}, carriageCount={}",
            assemblyDirection, bogeyDetections.size(), carriageGroups.size());
        for (int i = 0; i < bogeyDetections.size(); i++) {
            var bd = bogeyDetections.get(i);
            TrackLogger.info("[CONTRAPTION-PRE] bogey[{}]: pos={}, type={}, upsideDown={}, signedPos={}",
                i, bd.pos, bd.bogeyType, bd.upsideDown,
                DirectionUtil.getSignedPositionAlongAxis(bd.pos, assemblyDirection));
        }
        for (int c = 0; c < carriageGroups.size(); c++) {
            List<Integer> group = carriageGroups.get(c);
            int[] bounds = boundaries.get(c);
            var cData = carriageContraptions.get(c);
            // Count blocks from buildBlocksCompound
            CompoundTag cNbt = cData.nbt();
            int blockCount = 0;
            // This count is used only by the log line below.
            if (cNbt.contains("Blocks", Tag.TAG_COMPOUND)) {
                CompoundTag bTag = cNbt.getCompound("Blocks");
                if (bTag.contains("BlockList", Tag.TAG_LIST)) {
                    blockCount = bTag.getList("BlockList", Tag.TAG_COMPOUND).size();
                }
            }
            TrackLogger.info("[CONTRAPTION-PRE] carriage[{}]: bogeyIndices={}, bounds=[{},{}], fwdCtrl={}, bkwdCtrl={}, blocks={}",
                c, group, bounds[0], bounds[1],
                cData.hasForwardControls(), cData.hasBackwardControls(), blockCount);
        }
        TrackLogger.info("[CONTRAPTION-PRE] interCarriageSpacings={}, bogeySpacing={}, trainHeight={}",
            interCarriageSpacings, bogeySpacing, trainHeight);

        // The top-level controls are the whole-train result from step 5, not a merge of the
        // per-carriage flags.
        return TrainValidationData.ValidationResult.success(
            assemblyDirection,
            carriageContraptions,
            new TrainValidationData.TrainControls(controls.hasForward, controls.hasBackward),
            new TrainValidationData.BogeyLayout(bogeyInfos, bogeySpacing, bogeysPerCarriage, interCarriageSpacings),
            trainHeight);
    }

    // ---- Detection methods ----

    private static List<BogeyDetection> detectBogeys(NbtSchematicLoader.LoadedSchematic schematic) {
        // Scans in y, z, x order. The caller re-sorts along the assembly axis, so this order is
        // not kept.
        List<BogeyDetection> bogeys = new ArrayList<>();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    BlockState state = schematic.getBlock(x, y, z);

                    if (state.getBlock() instanceof AbstractBogeyBlock<?>) {
                        BlockPos pos = new BlockPos(x, y, z);
                        String blockId = getBlockId(state);

                        CompoundTag beNbt = schematic.getBlockEntities().get(pos);
                        boolean upsideDown = false;
                        // A missing block entity or key leaves upsideDown false.
                        if (beNbt != null && beNbt.contains("UpsideDown")) {
                            upsideDown = beNbt.getBoolean("UpsideDown");
                        }

                        CompoundTag bogeyData = null;
                        if (beNbt != null && beNbt.contains("BogeyData", Tag.TAG_COMPOUND)) {
                            // Copied so the detection does not share the tag held in the
                            // schematic's block entity map.
                            bogeyData = beNbt.getCompound("BogeyData").copy();
                        }

                        bogeys.add(new BogeyDetection(pos, blockId, bogeyData, upsideDown));
                    }
                }
            }
        }

        return bogeys;
    }

    /**
     * Picks the horizontal axis along which the bogeys spread furthest. Only SOUTH, EAST or the
     * default is returned, so a negative or vertical direction can only come from the default.
     */
    private static Direction determineAssemblyDirection(
            List<BogeyDetection> bogeys,
            NbtSchematicLoader.LoadedSchematic schematic,
            Direction defaultDirection) {

        // With fewer than two bogeys there is no spread, so the longer horizontal side of the
        // schematic decides. Width 5 and length 20 give SOUTH, and equal sides fall back to the
        // default.
        if (bogeys.size() < 2) {
            if (schematic.getLength() > schematic.getWidth()) return Direction.SOUTH;
            if (schematic.getWidth() > schematic.getLength()) return Direction.EAST;
            return defaultDirection;
        }

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (BogeyDetection bogey : bogeys) {
            minX = Math.min(minX, bogey.pos.getX());
            maxX = Math.max(maxX, bogey.pos.getX());
            minZ = Math.min(minZ, bogey.pos.getZ());
            maxZ = Math.max(maxZ, bogey.pos.getZ());
        }

        int xSpread = maxX - minX;
        int zSpread = maxZ - minZ;

        // Bogeys at z=2 and z=18 with the same x give a z spread of 16, which selects SOUTH. Equal
        // spreads, including all bogeys in one column, fall back to the default.
        if (zSpread > xSpread) return Direction.SOUTH;
        if (xSpread > zSpread) return Direction.EAST;
        return defaultDirection;
    }

    private static void sortBogeysByAxis(List<BogeyDetection> bogeys, Direction direction) {
        // Sorts ascending by signed axis position. List.sort is stable, so bogeys at the same axis
        // position keep their scan order.
        bogeys.sort((a, b) -> {
            int posA = DirectionUtil.getSignedPositionAlongAxis(a.pos, direction);
            int posB = DirectionUtil.getSignedPositionAlongAxis(b.pos, direction);
            return Integer.compare(posA, posB);
        });
    }

    private static int calculateBogeySpacing(List<BogeyDetection> bogeys, Direction direction) {
        // Measures from the first to the last bogey of the whole train, not within one carriage.
        // It relies on the sort to put the extreme bogeys at both ends.
        if (bogeys.size() < 2) return 0;
        BogeyDetection first = bogeys.get(0);
        BogeyDetection last = bogeys.get(bogeys.size() - 1);
        int firstPos = DirectionUtil.getPositionAlongAxis(first.pos, direction);
        int lastPos = DirectionUtil.getPositionAlongAxis(last.pos, direction);
        return Math.abs(lastPos - firstPos);
    }

    private static ControlsDetection detectControls(
            NbtSchematicLoader.LoadedSchematic schematic,
            Direction assemblyDirection) {

        boolean hasForward = false;
        boolean hasBackward = false;

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    BlockState state = schematic.getBlock(x, y, z);

                    if (state.getBlock() instanceof ControlsBlock) {
                        Direction facing = state.getValue(ControlsBlock.FACING);

                        // Controls facing across the axis, or up or down, count as neither forward
                        // nor backward.
                        if (facing.getAxis() == assemblyDirection.getAxis()) {
                            if (facing == assemblyDirection) {
                                hasForward = true;
                            } else {
                                hasBackward = true;
                            }
                        }
                    }
                }
            }
        }

        return new ControlsDetection(hasForward, hasBackward);
    }

    private static List<BlockPos> detectSeats(NbtSchematicLoader.LoadedSchematic schematic) {
        List<BlockPos> seats = new ArrayList<>();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    BlockState state = schematic.getBlock(x, y, z);

                    if (state.getBlock() instanceof SeatBlock) {
                        seats.add(new BlockPos(x, y, z));
                    }
                }
            }
        }

        return seats;
    }

    // ---- Carriage contraption NBT builder ----

    /**
     * Builds a per-carriage CarriageContraption NBT from a segment of the schematic.
     * Only includes blocks within [segStart, segEnd] along the assembly axis.
     * Block positions are relative to the carriage's anchor bogey (first bogey in the group).
     */
    private static CompoundTag buildCarriageContraptionNbt(
            NbtSchematicLoader.LoadedSchematic schematic,
            ControlsDetection controls,
            List<BlockPos> seats,
            Direction assemblyDirection,
            BlockPos anchorOffset,
            int segStart, int segEnd) {

        CompoundTag contraption = new CompoundTag();

        // ---- Simple boolean/string fields ----
        contraption.putString("Type", "create:carriage");
        contraption.putString("AssemblyDirection", assemblyDirection.name());
        contraption.putBoolean("FrontControls", controls.hasForward);
        contraption.putBoolean("BackControls", controls.hasBackward);

        // ---- Blocks (compound with Palette + BlockList) ----
        CompoundTag blocksCompound = buildBlocksCompound(schematic, anchorOffset, assemblyDirection, segStart, segEnd);
        // Blocks, actors, interactors and bounds all drop positions outside [segStart, segEnd] and
        // track blocks in the same way, so actor and bound positions line up with entries in
        // BlockList.
        contraption.put("Blocks", blocksCompound);

        // ---- Seats ----
        ListTag seatsTag = new ListTag();
        // Seats arrive range-filtered but still in schematic coordinates, so they are shifted to
        // the anchor here.
        for (BlockPos seat : seats) {
            // Seat positions relative to anchor
            BlockPos offsetSeat = seat.subtract(anchorOffset);
            seatsTag.add(NbtUtils.writeBlockPos(offsetSeat));
        }
        contraption.put("Seats", seatsTag);

        // ---- Actors + Interactors + ConductorSeats (combined scan) ----
        BehaviourScanResult scanResult = scanBlockBehaviours(schematic, assemblyDirection, anchorOffset, segStart, segEnd);
        contraption.put("Actors", scanResult.actors);
        contraption.put("Interactors", scanResult.interactors);

        // ---- ConductorSeats ----
        // Structure: {Pos, Forward, Backward}
        // Forward/Backward mirror this carriage's control directions
        ListTag conductorSeatsTag = new ListTag();
        // These positions were already shifted to the anchor during the scan.
        for (BlockPos seatPos : scanResult.conductorSeatPositions) {
            CompoundTag seatTag = new CompoundTag();
            seatTag.put("Pos", NbtUtils.writeBlockPos(seatPos));
            // A carriage with controls at both ends marks every conductor seat as both Forward and
            // Backward, whichever controls block sits next to the seat.
            seatTag.putBoolean("Forward", controls.hasForward);
            seatTag.putBoolean("Backward", controls.hasBackward);
            conductorSeatsTag.add(seatTag);
        }
        contraption.put("ConductorSeats", conductorSeatsTag);

        // ---- Simple defaults ----
        contraption.putBoolean("FrontBlazeConductor", false);
        contraption.putBoolean("BackBlazeConductor", false);

        // ---- Collider and anchor ----
        // BoundsFront: AABB covering the carriage's spatial extent (relative to anchor)
        AABB bounds = calculateBounds(schematic, anchorOffset, assemblyDirection, segStart, segEnd);
        contraption.put("BoundsFront", writeAABB(bounds));

        // Anchor: ZERO (the carriage's anchor bogey IS the contraption's origin)
        contraption.put("Anchor", NbtUtils.writeBlockPos(BlockPos.ZERO));

        contraption.putBoolean("Stalled", false);
        contraption.putBoolean("BottomlessSupply", false);

        // SoundQueue: whistle/bell/note block sounds positioned by tick along assembly axis
        CompoundTag soundQueueTag = buildSoundQueue(schematic, assemblyDirection, anchorOffset, segStart, segEnd);
        contraption.put("SoundQueue", soundQueueTag);

        return contraption;
    }

    // ---- Per-block behaviour scanning ----

    /**
     * Result of scanning blocks for behaviour markers within a carriage segment.
     * All block scans are combined into a single pass over the schematic.
     */
    private record BehaviourScanResult(
            ListTag actors,
            ListTag interactors,
            List<BlockPos> conductorSeatPositions
    ) {}

    /**
     * Single-pass scan for movement-related behaviours within a carriage segment:
     * - Actors: blocks with MovementBehaviour
     * - Interactors: blocks with MovingInteractionBehaviour
     * - ConductorSeats: seat blocks next to a ControlsBlock along the assembly axis
     *   whose facing points back toward the seat
     */
    private static BehaviourScanResult scanBlockBehaviours(
            NbtSchematicLoader.LoadedSchematic schematic,
            Direction assemblyDirection,
            BlockPos anchorOffset,
            int segStart, int segEnd) {

        ListTag actorsTag = new ListTag();
        ListTag interactorsTag = new ListTag();
        List<BlockPos> conductorSeatPositions = new ArrayList<>();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, assemblyDirection, segStart, segEnd)) {
                        continue;
                    }

                    BlockState state = schematic.getBlock(x, y, z);
                    // Track blocks are dropped, as in buildBlocksCompound, so no actor points at a
                    // block missing from the carriage.
                    if (state.isAir() || shouldFilterBlock(state)) continue;

                    BlockPos offsetPos = new BlockPos(x, y, z).subtract(anchorOffset);

                    // MovementBehaviour -> Actors
                    if (hasMovementBehaviour(state)) {
                        CompoundTag actorTag = new CompoundTag();
                        actorTag.put("Pos", NbtUtils.writeBlockPos(offsetPos));
                        actorsTag.add(actorTag);
                    }

                    // MovingInteractionBehaviour -> Interactors
                    if (hasMovingInteractionBehaviour(state)) {
                        CompoundTag interactorTag = new CompoundTag();
                        interactorTag.put("Pos", NbtUtils.writeBlockPos(offsetPos));
                        interactorsTag.add(interactorTag);
                    }

                    // ConductorSeat detection: seat blocks adjacent to ControlsBlock
                    if (state.getBlock() instanceof SeatBlock) {
                        // Only the two neighbours along the assembly axis are checked. Controls
                        // beside, above or below the seat do not make it a conductor seat.
                        if (isAdjacentToControls(schematic, x, y, z,
                                assemblyDirection)) {
                            conductorSeatPositions.add(offsetPos);
                        }
                    }
                }
            }
        }

        return new BehaviourScanResult(actorsTag, interactorsTag, conductorSeatPositions);
    }

    /**
     * Checks if a seat block is adjacent to a ControlsBlock on either side of the assembly axis.
     */
    private static boolean isAdjacentToControls(
            NbtSchematicLoader.LoadedSchematic schematic,
            int x, int y, int z,
            Direction assemblyDirection) {

        // A seat needs a controls block on at least one side along the assembly axis
        // Check the two directions along the assembly axis
        Direction[] directionsToCheck = { assemblyDirection, assemblyDirection.getOpposite() };
        for (Direction dir : directionsToCheck) {
            int checkX = x + dir.getStepX();
            int checkY = y + dir.getStepY();
            int checkZ = z + dir.getStepZ();

            // Neighbours outside the schematic are skipped instead of read.
            if (checkX < 0 || checkX >= schematic.getWidth()
                    || checkY < 0 || checkY >= schematic.getHeight()
                    || checkZ < 0 || checkZ >= schematic.getLength()) {
                continue;
            }

            BlockState checkState = schematic.getBlock(checkX, checkY, checkZ);
            // With assembly EAST, a seat at x=4 and controls at x=5 facing WEST: dir is EAST and
            // the facing equals its opposite, so the seat counts.
            if (checkState.getBlock() instanceof ControlsBlock) {
                Direction facing = checkState.getValue(ControlsBlock.FACING);
                // Seat is valid if adjacent to controls whose FACING points back toward the seat
                if (facing == dir.getOpposite()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calculates the bounding box of the carriage's block content within [segStart, segEnd],
     * relative to the anchor offset.
     */
    private static AABB calculateBounds(
            NbtSchematicLoader.LoadedSchematic schematic,
            BlockPos anchorOffset,
            Direction direction,
            int segStart, int segEnd) {

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        boolean hasBlocks = false;

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, direction, segStart, segEnd)) {
                        continue;
                    }
                    BlockState state = schematic.getBlock(x, y, z);
                    if (state.isAir() || shouldFilterBlock(state)) continue;

                    // Position relative to anchor
                    int offsetX = x - anchorOffset.getX();
                    int offsetY = y - anchorOffset.getY();
                    int offsetZ = z - anchorOffset.getZ();

                    hasBlocks = true;
                    minX = Math.min(minX, offsetX);
                    minY = Math.min(minY, offsetY);
                    minZ = Math.min(minZ, offsetZ);
                    maxX = Math.max(maxX, offsetX);
                    maxY = Math.max(maxY, offsetY);
                    maxZ = Math.max(maxZ, offsetZ);
                }
            }
        }

        // A segment with no kept blocks still gets a unit box at the anchor, so BoundsFront is
        // never empty or inverted.
        if (!hasBlocks) {
            return new AABB(0, 0, 0, 1, 1, 1);
        }

        // The +1 is needed because each block fills [n, n+1). Blocks at x offsets -3..4 give minX
        // -3 and maxX 5.
        return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    /**
     * Writes six floats in the fixed order minX, minY, minZ, maxX, maxY, maxZ.
     */
    private static ListTag writeAABB(AABB bb) {
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf((float) bb.minX));
        list.add(FloatTag.valueOf((float) bb.minY));
        list.add(FloatTag.valueOf((float) bb.minZ));
        list.add(FloatTag.valueOf((float) bb.maxX));
        list.add(FloatTag.valueOf((float) bb.maxY));
        list.add(FloatTag.valueOf((float) bb.maxZ));
        return list;
    }

    // ---- Blocks compound builder ----

    /**
     * Builds the Blocks compound with Palette and BlockList.
     * Only includes blocks within the [segStart, segEnd] range along the assembly axis.
     * Block positions are relative to the carriage's anchor (first bogey in the group).
     */
    private static CompoundTag buildBlocksCompound(
            NbtSchematicLoader.LoadedSchematic schematic,
            BlockPos anchorOffset,
            Direction direction,
            int segStart, int segEnd) {

        CompoundTag blocksCompound = new CompoundTag();

        Map<BlockState, Integer> paletteMap = new HashMap<>();
        List<BlockState> paletteList = new ArrayList<>();
        ListTag blockList = new ListTag();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, direction, segStart, segEnd)) {
                        continue;
                    }

                    BlockState state = schematic.getBlock(x, y, z);
                    if (state.isAir() || shouldFilterBlock(state)) continue;

                    // The state is transformed before the palette lookup, so a door captured open
                    // and one captured closed share a palette entry.
                    state = applyCaptureTransforms(state);

                    int paletteIndex;
                    if (paletteMap.containsKey(state)) {
                        paletteIndex = paletteMap.get(state);
                    } else {
                        // Indices follow first appearance in y, z, x scan order, and position n in
                        // paletteList holds the state for index n.
                        paletteIndex = paletteList.size();
                        paletteMap.put(state, paletteIndex);
                        paletteList.add(state);
                    }

                    CompoundTag blockEntry = new CompoundTag();
                    BlockPos schematicPos = new BlockPos(x, y, z);
                    // Position relative to anchor bogey, packed as a long
                    BlockPos offsetPos = schematicPos.subtract(anchorOffset);
                    // Offsets are negative for blocks behind the anchor; asLong packs signed
                    // coordinates.
                    blockEntry.putLong("Pos", offsetPos.asLong());
                    blockEntry.putInt("State", paletteIndex);

                    // Block entity NBT is keyed by schematic position, so the lookup uses the
                    // unshifted position.
                    CompoundTag beNbt = schematic.getBlockEntities().get(schematicPos);
                    if (beNbt != null) {
                        blockEntry.put("Data", beNbt.copy());
                        // Two separate copies are made, so Data and UpdateTag are not the same tag
                        // instance.
                        blockEntry.put("UpdateTag", beNbt.copy());
                    }

                    blockList.add(blockEntry);
                }
            }
        }

        ListTag paletteTag = new ListTag();
        for (BlockState state : paletteList) {
            paletteTag.add(NbtUtils.writeBlockState(state));
        }

        blocksCompound.put("Palette", paletteTag);
        blocksCompound.put("BlockList", blockList);

        return blocksCompound;
    }

    // ---- Helper methods ----

    private static String getBlockId(BlockState state) {
        ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return loc.toString();
    }

    private static boolean shouldFilterBlock(BlockState state) {
        // Track blocks are the only blocks excluded from a carriage's blocks, actors, interactors
        // and bounds.
        return state.getBlock() instanceof ITrackBlock;
    }

    /**
     * pos is in schematic coordinates. bogeyData is null when the block entity has no BogeyData
     * compound.
     */
    static class BogeyDetection {
        final BlockPos pos;
        final String bogeyType;
        final CompoundTag bogeyData;
        final boolean upsideDown;

        BogeyDetection(BlockPos pos, String bogeyType, CompoundTag bogeyData, boolean upsideDown) {
            this.pos = pos;
            this.bogeyType = bogeyType;
            this.bogeyData = bogeyData;
            this.upsideDown = upsideDown;
        }
    }

    /**
     * Both flags can be false. assembleFromSchematic rejects that only for the whole train, not
     * per carriage.
     */
    private static class ControlsDetection {
        final boolean hasForward;
        final boolean hasBackward;

        ControlsDetection(boolean hasForward, boolean hasBackward) {
            this.hasForward = hasForward;
            this.hasBackward = hasBackward;
        }
    }

    // ---- Sub-NBT helper methods ----

    /**
     * Applies capture state transforms to a block state.
     */
    private static BlockState applyCaptureTransforms(BlockState state) {
        // Sliding doors: set VISIBLE=false
        if (state.hasProperty(SlidingDoorBlock.VISIBLE)) {
            state = state.setValue(SlidingDoorBlock.VISIBLE, false);
        }
        // Doors: capture closed
        if (state.hasProperty(DoorBlock.OPEN)) {
            // hasProperty matches any state that carries this property, not only DoorBlock states.
            state = state.setValue(DoorBlock.OPEN, false);
        }
        // Controls: force OPEN=true
        if (state.hasProperty(ControlsBlock.OPEN)) {
            // Runs after the door step, so a state that has ControlsBlock.OPEN always ends with it
            // true, even if the door step set the same property to false.
            state = state.setValue(ControlsBlock.OPEN, true);
        }
        return state;
    }

    /**
     * Builds SoundQueue compound.
     * Structure: {Offset: int, Sources: list[{Tick: int, Pos: BlockPos compound}]}
     * Only includes sound-playing blocks (whistles, bells, note blocks)
     * within the [segStart, segEnd] range.
     */
    private static CompoundTag buildSoundQueue(
            NbtSchematicLoader.LoadedSchematic schematic,
            Direction assemblyDirection,
            BlockPos anchorOffset,
            int segStart, int segEnd) {

        // anchorOffset is in schematic coordinates, so this is the anchor's coordinate on the
        // assembly axis.
        int anchorCoord = DirectionUtil.getPositionAlongAxis(anchorOffset, assemblyDirection);
        int axisStep = assemblyDirection.getAxisDirection().getStep();

        ListTag sourcesTag = new ListTag();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, assemblyDirection, segStart, segEnd)) {
                        continue;
                    }
                    BlockState state = schematic.getBlock(x, y, z);
                    if (!isPlayableBlock(state)) continue;

                    BlockPos schematicPos = new BlockPos(x, y, z);
                    BlockPos localPos = schematicPos.subtract(anchorOffset);
                    int posCoord = DirectionUtil.getPositionAlongAxis(schematicPos, assemblyDirection);
                    // Signed distance in the assembly direction. With assembly EAST (step +1), an
                    // anchor at x=10 and a whistle at x=13 give 3; with WEST (step -1) the same
                    // blocks give -3. Blocks behind the anchor along the direction get negative
                    // ticks.
                    int tick = (posCoord - anchorCoord) * axisStep;

                    CompoundTag entry = new CompoundTag();
                    entry.putInt("Tick", tick);
                    entry.put("Pos", NbtUtils.writeBlockPos(localPos));
                    sourcesTag.add(entry);
                }
            }
        }

        CompoundTag soundQueue = new CompoundTag();
        soundQueue.putInt("Offset", 0);
        soundQueue.put("Sources", sourcesTag);
        return soundQueue;
    }

    /** Sound-playing blocks: whistles, bells and note blocks. */
    private static boolean isPlayableBlock(BlockState state) {
        return state.getBlock() instanceof WhistleBlock
                || state.getBlock() instanceof BellBlock
                || state.getBlock() instanceof NoteBlock;
    }

    // ---- Movement/interaction behaviour detection ----

    // Cached reflection references (initialized once)
    private static volatile Object movementBehaviourRegistry = null;
    private static volatile Object movingInteractionBehaviourRegistry = null;
    private static volatile boolean registriesInitialized = false;

    /**
     * Initializes cached reflection references to Create's behaviour registries.
     */
    private static synchronized void initializeBehaviourRegistries() {
        // Synchronized and guarded by the flag, so the lookup runs once. Later calls only take the
        // lock and return.
        if (registriesInitialized) {
            return;
        }

        String[] movementBehaviourClasses = {
            "com.simibubi.create.api.behaviour.movement.MovementBehaviour",
            "com.simibubi.create.content.contraptions.behaviour.MovementBehaviour",
            "com.simibubi.create.AllMovementBehaviours"
        };

        // The first class that loads and has a public static REGISTRY field wins. If none does,
        // the registry stays null and only the hard-coded block types count.
        for (String className : movementBehaviourClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                Field registryField = clazz.getField("REGISTRY");
                movementBehaviourRegistry = registryField.get(null);
                break;
            } catch (Exception e) {
                // try the next candidate class
            }
        }

        String[] interactionBehaviourClasses = {
            "com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour",
            "com.simibubi.create.content.contraptions.behaviour.MovingInteractionBehaviour",
            "com.simibubi.create.AllInteractionBehaviours"
        };

        for (String className : interactionBehaviourClasses) {
            try {
                Class<?> clazz = Class.forName(className);
                Field registryField = clazz.getField("REGISTRY");
                movingInteractionBehaviourRegistry = registryField.get(null);
                break;
            } catch (Exception e) {
                // try the next candidate class
            }
        }

        // Set even when no registry was found, so failed lookups are not retried.
        registriesInitialized = true;
    }

    private static boolean hasMovementBehaviour(BlockState state) {
        // Sliding doors, controls and seats always count as actors
        if (state.getBlock() instanceof SlidingDoorBlock) {
            return true;
        }
        if (state.getBlock() instanceof ControlsBlock) {
            return true;
        }
        if (state.getBlock() instanceof SeatBlock) {
            return true;
        }
        // Otherwise look the state (or its block) up in Create's movement behaviour registry
        initializeBehaviourRegistries();
        // Without a registry, only the three block types above count as actors.
        if (movementBehaviourRegistry == null) return false;
        try {
            // The method is looked up on every call. get(BlockState) is tried first; if it is
            // absent, get(Object) is called with the Block instead of the state.
            Method getMethod = movementBehaviourRegistry.getClass()
                .getMethod("get", BlockState.class);
            Object behaviour = getMethod.invoke(movementBehaviourRegistry, state);
            // Any other exception from the lookup or the call results in false.
            return behaviour != null;
        } catch (NoSuchMethodException e) {
            try {
                Method getMethod = movementBehaviourRegistry.getClass()
                    .getMethod("get", Object.class);
                return getMethod.invoke(movementBehaviourRegistry, state.getBlock()) != null;
            } catch (Exception ex) {
                // treat as no behaviour
            }
        } catch (Exception e) {
            // treat as no behaviour
        }
        return false;
    }

    private static boolean hasMovingInteractionBehaviour(BlockState state) {
        // Sliding doors and controls always count as interactors
        if (state.getBlock() instanceof SlidingDoorBlock) {
            return true;
        }
        if (state.getBlock() instanceof ControlsBlock) {
            return true;
        }
        // Otherwise look the state (or its block) up in Create's interaction behaviour registry
        initializeBehaviourRegistries();
        // Without a registry, only sliding doors and controls count as interactors.
        if (movingInteractionBehaviourRegistry == null) return false;
        try {
            // Uses the same two-step lookup as hasMovementBehaviour.
            Method getMethod = movingInteractionBehaviourRegistry.getClass()
                .getMethod("get", BlockState.class);
            Object behaviour = getMethod.invoke(movingInteractionBehaviourRegistry, state);
            return behaviour != null;
        } catch (NoSuchMethodException e) {
            try {
                Method getMethod = movingInteractionBehaviourRegistry.getClass()
                    .getMethod("get", Object.class);
                return getMethod.invoke(movingInteractionBehaviourRegistry, state.getBlock()) != null;
            } catch (Exception ex) {
                // treat as no behaviour
            }
        } catch (Exception e) {
            // treat as no behaviour
        }
        return false;
    }

    private ContraptionAssembler() {}
}
