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

import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2428;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3709;
import net.minecraft.class_7923;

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

        Set<class_2338> blockPositions = new HashSet<>();
        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!schematic.getBlock(x, y, z).method_26215()) {
                        blockPositions.add(new class_2338(x, y, z));
                    }
                }
            }
        }

        Map<class_2338, Integer> bogeyPositionToIndex = new HashMap<>();
        for (int i = 0; i < bogeys.size(); i++) {
            bogeyPositionToIndex.put(bogeys.get(i).pos, i);
        }

        List<List<Integer>> carriageGroups = new ArrayList<>();
        int i = 0;
        while (i < bogeys.size()) {
            class_2338 startPos = bogeys.get(i).pos;

            // Flood-fill from bogey position through all block-adjacent non-air positions
            // (6-directional: N/S/E/W/up/down). This discovers all connected blocks
            // in the schematic, including vertical connections for upside-down carriages.
            Set<class_2338> visited = new HashSet<>();
            Deque<class_2338> queue = new ArrayDeque<>();
            queue.add(startPos);
            visited.add(startPos);
            Set<Integer> foundBogeyIndices = new TreeSet<>();
            foundBogeyIndices.add(i);

            while (!queue.isEmpty()) {
                class_2338 pos = queue.poll();
                for (class_2350 dir : class_2350.values()) {
                    class_2338 neighbor = pos.method_10093(dir);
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

            if (group.size() > 2) {
                // More than two bogeys in one connected group:
                // fall back to consecutive pairing by position order.
                TrackLogger.info("[CAR-ORDER] All {} bogeys connected, using consecutive pairing", group.size());
                carriageGroups.addAll(groupByConsecutivePairs(group));
                break;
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
            class_2350 direction,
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
            class_2350 direction) {
        return switch (direction.method_10166()) {
            case field_11048 -> schematic.getWidth();
            case field_11051 -> schematic.getLength();
            case field_11052 -> schematic.getHeight();
        };
    }

    /**
     * Checks if a position along the assembly axis falls within a carriage's range.
     */
    private static boolean isInCarriageRange(int x, int y, int z,
            class_2350 direction, int segStart, int segEnd) {
        int pos = switch (direction.method_10166()) {
            case field_11048 -> x;
            case field_11051 -> z;
            case field_11052 -> y;
        };
        return pos >= segStart && pos <= segEnd;
    }

    /**
     * Detects controls within a specific carriage's segment range.
     */
    private static ControlsDetection detectControlsInRange(
            NbtSchematicLoader.LoadedSchematic schematic,
            class_2350 assemblyDirection,
            int segStart, int segEnd) {

        boolean hasForward = false;
        boolean hasBackward = false;

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, assemblyDirection, segStart, segEnd)) {
                        continue;
                    }
                    class_2680 state = schematic.getBlock(x, y, z);
                    if (state.method_26204() instanceof ControlsBlock) {
                        class_2350 facing = state.method_11654(ControlsBlock.field_11177);
                        if (facing.method_10166() == assemblyDirection.method_10166()) {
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
    private static List<class_2338> filterSeatsByRange(List<class_2338> seats,
            class_2350 direction, int segStart, int segEnd) {
        List<class_2338> filtered = new ArrayList<>();
        for (class_2338 seat : seats) {
            if (isInCarriageRange(seat.method_10263(), seat.method_10264(), seat.method_10260(),
                    direction, segStart, segEnd)) {
                filtered.add(seat);
            }
        }
        return filtered;
    }

    /**
     * Filters glue boxes to those whose center lies within a carriage's range.
     */
    private static List<class_238> filterGlueBoxesByRange(List<class_238> glueBoxes,
            class_2350 direction, int segStart, int segEnd) {
        List<class_238> filtered = new ArrayList<>();
        for (class_238 box : glueBoxes) {
            double center = switch (direction.method_10166()) {
                case field_11048 -> box.method_1005().field_1352;
                case field_11051 -> box.method_1005().field_1350;
                case field_11052 -> box.method_1005().field_1351;
            };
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
            class_2350 defaultAssemblyDirection,
            List<class_238> glueBoxes) {

        // Step 1: Detect bogeys
        List<BogeyDetection> bogeyDetections = detectBogeys(schematic);
        if (bogeyDetections.isEmpty()) {
            return TrainValidationData.ValidationResult.failure("No bogey blocks found in schematic");
        }

        // Step 2: Determine assembly direction from bogey layout
        class_2350 assemblyDirection = determineAssemblyDirection(bogeyDetections, schematic, defaultAssemblyDirection);

        // Step 3: Sort bogeys along axis
        sortBogeysByAxis(bogeyDetections, assemblyDirection);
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
        if (!controls.hasForward && !controls.hasBackward) {
            return TrainValidationData.ValidationResult.failure(
                "No train controls found, or controls are not aligned with assembly direction. " +
                "Assembly direction was: " + assemblyDirection);
        }

        // Step 6: Detect seats
        List<class_2338> seatPositions = detectSeats(schematic);

        // Step 7: Calculate carriage boundaries along the assembly axis
        int axisExtent = getSchematicAxisExtent(schematic, assemblyDirection);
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
            var anchorOffset = bogeyDetections.get(group.get(0)).pos;
            TrackLogger.info("[CAR-ORDER] Carriage {} boundary: segStart={}, segEnd={}, anchor={}, bogeyIndices={}",
                c, segStart, segEnd, anchorOffset, group);

            // Per-carriage detection
            ControlsDetection carriageControls = detectControlsInRange(schematic, assemblyDirection, segStart, segEnd);
            List<class_2338> carriageSeats = filterSeatsByRange(seatPositions, assemblyDirection, segStart, segEnd);

            // Build per-carriage contraption NBT (offset blocks relative to anchor)
            class_2487 carriageNbt = buildCarriageContraptionNbt(
                schematic, carriageControls, carriageSeats,
                assemblyDirection, anchorOffset, segStart, segEnd);

            // Filter and transform glue boxes
            List<class_238> carriageGlue = filterGlueBoxesByRange(
                glueBoxes != null ? glueBoxes : new ArrayList<>(),
                assemblyDirection, segStart, segEnd);
            // Transform glue boxes relative to anchor
            List<class_238> transformedGlue = new ArrayList<>();
            for (class_238 box : carriageGlue) {
                transformedGlue.add(box.method_989(-anchorOffset.method_10263(), -anchorOffset.method_10264(),
                    -anchorOffset.method_10260()));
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
                    bd.pos.method_10059(anchor), bd.bogeyType, bd.bogeyData, bd.upsideDown));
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
            class_2487 cNbt = cData.nbt();
            int blockCount = 0;
            if (cNbt.method_10573("Blocks", 10)) {
                class_2487 bTag = cNbt.method_10562("Blocks");
                if (bTag.method_10573("BlockList", 9)) {
                    blockCount = bTag.method_10554("BlockList", 10).size();
                }
            }
            TrackLogger.info("[CONTRAPTION-PRE] carriage[{}]: bogeyIndices={}, bounds=[{},{}], fwdCtrl={}, bkwdCtrl={}, blocks={}",
                c, group, bounds[0], bounds[1],
                cData.hasForwardControls(), cData.hasBackwardControls(), blockCount);
        }
        TrackLogger.info("[CONTRAPTION-PRE] interCarriageSpacings={}, bogeySpacing={}, trainHeight={}",
            interCarriageSpacings, bogeySpacing, trainHeight);

        return TrainValidationData.ValidationResult.success(
            assemblyDirection,
            carriageContraptions,
            new TrainValidationData.TrainControls(controls.hasForward, controls.hasBackward),
            new TrainValidationData.BogeyLayout(bogeyInfos, bogeySpacing, bogeysPerCarriage, interCarriageSpacings),
            trainHeight);
    }

    // ---- Detection methods ----

    private static List<BogeyDetection> detectBogeys(NbtSchematicLoader.LoadedSchematic schematic) {
        List<BogeyDetection> bogeys = new ArrayList<>();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    class_2680 state = schematic.getBlock(x, y, z);

                    if (state.method_26204() instanceof AbstractBogeyBlock<?>) {
                        class_2338 pos = new class_2338(x, y, z);
                        String blockId = getBlockId(state);

                        class_2487 beNbt = schematic.getBlockEntities().get(pos);
                        boolean upsideDown = false;
                        if (beNbt != null && beNbt.method_10545("UpsideDown")) {
                            upsideDown = beNbt.method_10577("UpsideDown");
                        }

                        class_2487 bogeyData = null;
                        if (beNbt != null && beNbt.method_10573("BogeyData", 10)) {
                            bogeyData = beNbt.method_10562("BogeyData").method_10553();
                        }

                        bogeys.add(new BogeyDetection(pos, blockId, bogeyData, upsideDown));
                    }
                }
            }
        }

        return bogeys;
    }

    private static class_2350 determineAssemblyDirection(
            List<BogeyDetection> bogeys,
            NbtSchematicLoader.LoadedSchematic schematic,
            class_2350 defaultDirection) {

        if (bogeys.size() < 2) {
            if (schematic.getLength() > schematic.getWidth()) return class_2350.field_11035;
            if (schematic.getWidth() > schematic.getLength()) return class_2350.field_11034;
            return defaultDirection;
        }

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (BogeyDetection bogey : bogeys) {
            minX = Math.min(minX, bogey.pos.method_10263());
            maxX = Math.max(maxX, bogey.pos.method_10263());
            minZ = Math.min(minZ, bogey.pos.method_10260());
            maxZ = Math.max(maxZ, bogey.pos.method_10260());
        }

        int xSpread = maxX - minX;
        int zSpread = maxZ - minZ;

        if (zSpread > xSpread) return class_2350.field_11035;
        if (xSpread > zSpread) return class_2350.field_11034;
        return defaultDirection;
    }

    private static void sortBogeysByAxis(List<BogeyDetection> bogeys, class_2350 direction) {
        bogeys.sort((a, b) -> {
            int posA = DirectionUtil.getSignedPositionAlongAxis(a.pos, direction);
            int posB = DirectionUtil.getSignedPositionAlongAxis(b.pos, direction);
            return Integer.compare(posA, posB);
        });
    }

    private static int calculateBogeySpacing(List<BogeyDetection> bogeys, class_2350 direction) {
        if (bogeys.size() < 2) return 0;
        BogeyDetection first = bogeys.get(0);
        BogeyDetection last = bogeys.get(bogeys.size() - 1);
        int firstPos = DirectionUtil.getPositionAlongAxis(first.pos, direction);
        int lastPos = DirectionUtil.getPositionAlongAxis(last.pos, direction);
        return Math.abs(lastPos - firstPos);
    }

    private static ControlsDetection detectControls(
            NbtSchematicLoader.LoadedSchematic schematic,
            class_2350 assemblyDirection) {

        boolean hasForward = false;
        boolean hasBackward = false;

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    class_2680 state = schematic.getBlock(x, y, z);

                    if (state.method_26204() instanceof ControlsBlock) {
                        class_2350 facing = state.method_11654(ControlsBlock.field_11177);

                        if (facing.method_10166() == assemblyDirection.method_10166()) {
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

    private static List<class_2338> detectSeats(NbtSchematicLoader.LoadedSchematic schematic) {
        List<class_2338> seats = new ArrayList<>();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    class_2680 state = schematic.getBlock(x, y, z);

                    if (state.method_26204() instanceof SeatBlock) {
                        seats.add(new class_2338(x, y, z));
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
    private static class_2487 buildCarriageContraptionNbt(
            NbtSchematicLoader.LoadedSchematic schematic,
            ControlsDetection controls,
            List<class_2338> seats,
            class_2350 assemblyDirection,
            class_2338 anchorOffset,
            int segStart, int segEnd) {

        class_2487 contraption = new class_2487();

        // ---- Simple boolean/string fields ----
        contraption.method_10582("Type", "create:carriage");
        contraption.method_10582("AssemblyDirection", assemblyDirection.name());
        contraption.method_10556("FrontControls", controls.hasForward);
        contraption.method_10556("BackControls", controls.hasBackward);

        // ---- Blocks (compound with Palette + BlockList) ----
        class_2487 blocksCompound = buildBlocksCompound(schematic, anchorOffset, assemblyDirection, segStart, segEnd);
        contraption.method_10566("Blocks", blocksCompound);

        // ---- Seats ----
        class_2499 seatsTag = new class_2499();
        for (class_2338 seat : seats) {
            // Seat positions relative to anchor
            class_2338 offsetSeat = seat.method_10059(anchorOffset);
            seatsTag.add(class_2512.method_10692(offsetSeat));
        }
        contraption.method_10566("Seats", seatsTag);

        // ---- Actors + Interactors + ConductorSeats (combined scan) ----
        BehaviourScanResult scanResult = scanBlockBehaviours(schematic, assemblyDirection, anchorOffset, segStart, segEnd);
        contraption.method_10566("Actors", scanResult.actors);
        contraption.method_10566("Interactors", scanResult.interactors);

        // ---- ConductorSeats ----
        // Structure: {Pos, Forward, Backward}
        // Forward/Backward mirror this carriage's control directions
        class_2499 conductorSeatsTag = new class_2499();
        for (class_2338 seatPos : scanResult.conductorSeatPositions) {
            class_2487 seatTag = new class_2487();
            seatTag.method_10566("Pos", class_2512.method_10692(seatPos));
            seatTag.method_10556("Forward", controls.hasForward);
            seatTag.method_10556("Backward", controls.hasBackward);
            conductorSeatsTag.add(seatTag);
        }
        contraption.method_10566("ConductorSeats", conductorSeatsTag);

        // ---- Simple defaults ----
        contraption.method_10556("FrontBlazeConductor", false);
        contraption.method_10556("BackBlazeConductor", false);

        // ---- Collider and anchor ----
        // BoundsFront: AABB covering the carriage's spatial extent (relative to anchor)
        class_238 bounds = calculateBounds(schematic, anchorOffset, assemblyDirection, segStart, segEnd);
        contraption.method_10566("BoundsFront", writeAABB(bounds));

        // Anchor: ZERO (the carriage's anchor bogey IS the contraption's origin)
        contraption.method_10566("Anchor", class_2512.method_10692(class_2338.field_10980));

        contraption.method_10556("Stalled", false);
        contraption.method_10556("BottomlessSupply", false);

        // SoundQueue: whistle/bell/note block sounds positioned by tick along assembly axis
        class_2487 soundQueueTag = buildSoundQueue(schematic, assemblyDirection, anchorOffset, segStart, segEnd);
        contraption.method_10566("SoundQueue", soundQueueTag);

        return contraption;
    }

    // ---- Per-block behaviour scanning ----

    /**
     * Result of scanning blocks for behaviour markers within a carriage segment.
     * All block scans are combined into a single pass over the schematic.
     */
    private record BehaviourScanResult(
            class_2499 actors,
            class_2499 interactors,
            List<class_2338> conductorSeatPositions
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
            class_2350 assemblyDirection,
            class_2338 anchorOffset,
            int segStart, int segEnd) {

        class_2499 actorsTag = new class_2499();
        class_2499 interactorsTag = new class_2499();
        List<class_2338> conductorSeatPositions = new ArrayList<>();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, assemblyDirection, segStart, segEnd)) {
                        continue;
                    }

                    class_2680 state = schematic.getBlock(x, y, z);
                    if (state.method_26215() || shouldFilterBlock(state)) continue;

                    class_2338 offsetPos = new class_2338(x, y, z).method_10059(anchorOffset);

                    // MovementBehaviour -> Actors
                    if (hasMovementBehaviour(state)) {
                        class_2487 actorTag = new class_2487();
                        actorTag.method_10566("Pos", class_2512.method_10692(offsetPos));
                        actorsTag.add(actorTag);
                    }

                    // MovingInteractionBehaviour -> Interactors
                    if (hasMovingInteractionBehaviour(state)) {
                        class_2487 interactorTag = new class_2487();
                        interactorTag.method_10566("Pos", class_2512.method_10692(offsetPos));
                        interactorsTag.add(interactorTag);
                    }

                    // ConductorSeat detection: seat blocks adjacent to ControlsBlock
                    if (state.method_26204() instanceof SeatBlock) {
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
            class_2350 assemblyDirection) {

        // A seat needs a controls block on at least one side along the assembly axis
        // Check the two directions along the assembly axis
        class_2350[] directionsToCheck = { assemblyDirection, assemblyDirection.method_10153() };
        for (class_2350 dir : directionsToCheck) {
            int checkX = x + dir.method_10148();
            int checkY = y + dir.method_10164();
            int checkZ = z + dir.method_10165();

            if (checkX < 0 || checkX >= schematic.getWidth()
                    || checkY < 0 || checkY >= schematic.getHeight()
                    || checkZ < 0 || checkZ >= schematic.getLength()) {
                continue;
            }

            class_2680 checkState = schematic.getBlock(checkX, checkY, checkZ);
            if (checkState.method_26204() instanceof ControlsBlock) {
                class_2350 facing = checkState.method_11654(ControlsBlock.field_11177);
                // Seat is valid if adjacent to controls whose FACING points back toward the seat
                if (facing == dir.method_10153()) {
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
    private static class_238 calculateBounds(
            NbtSchematicLoader.LoadedSchematic schematic,
            class_2338 anchorOffset,
            class_2350 direction,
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
                    class_2680 state = schematic.getBlock(x, y, z);
                    if (state.method_26215() || shouldFilterBlock(state)) continue;

                    // Position relative to anchor
                    int offsetX = x - anchorOffset.method_10263();
                    int offsetY = y - anchorOffset.method_10264();
                    int offsetZ = z - anchorOffset.method_10260();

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

        if (!hasBlocks) {
            return new class_238(0, 0, 0, 1, 1, 1);
        }

        return new class_238(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    private static class_2499 writeAABB(class_238 bb) {
        class_2499 list = new class_2499();
        list.add(class_2494.method_23244((float) bb.field_1323));
        list.add(class_2494.method_23244((float) bb.field_1322));
        list.add(class_2494.method_23244((float) bb.field_1321));
        list.add(class_2494.method_23244((float) bb.field_1320));
        list.add(class_2494.method_23244((float) bb.field_1325));
        list.add(class_2494.method_23244((float) bb.field_1324));
        return list;
    }

    // ---- Blocks compound builder ----

    /**
     * Builds the Blocks compound with Palette and BlockList.
     * Only includes blocks within the [segStart, segEnd] range along the assembly axis.
     * Block positions are relative to the carriage's anchor (first bogey in the group).
     */
    private static class_2487 buildBlocksCompound(
            NbtSchematicLoader.LoadedSchematic schematic,
            class_2338 anchorOffset,
            class_2350 direction,
            int segStart, int segEnd) {

        class_2487 blocksCompound = new class_2487();

        Map<class_2680, Integer> paletteMap = new HashMap<>();
        List<class_2680> paletteList = new ArrayList<>();
        class_2499 blockList = new class_2499();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, direction, segStart, segEnd)) {
                        continue;
                    }

                    class_2680 state = schematic.getBlock(x, y, z);
                    if (state.method_26215() || shouldFilterBlock(state)) continue;

                    state = applyCaptureTransforms(state);

                    int paletteIndex;
                    if (paletteMap.containsKey(state)) {
                        paletteIndex = paletteMap.get(state);
                    } else {
                        paletteIndex = paletteList.size();
                        paletteMap.put(state, paletteIndex);
                        paletteList.add(state);
                    }

                    class_2487 blockEntry = new class_2487();
                    class_2338 schematicPos = new class_2338(x, y, z);
                    // Position relative to anchor bogey, packed as a long
                    class_2338 offsetPos = schematicPos.method_10059(anchorOffset);
                    blockEntry.method_10544("Pos", offsetPos.method_10063());
                    blockEntry.method_10569("State", paletteIndex);

                    class_2487 beNbt = schematic.getBlockEntities().get(schematicPos);
                    if (beNbt != null) {
                        blockEntry.method_10566("Data", beNbt.method_10553());
                        blockEntry.method_10566("UpdateTag", beNbt.method_10553());
                    }

                    blockList.add(blockEntry);
                }
            }
        }

        class_2499 paletteTag = new class_2499();
        for (class_2680 state : paletteList) {
            paletteTag.add(class_2512.method_10686(state));
        }

        blocksCompound.method_10566("Palette", paletteTag);
        blocksCompound.method_10566("BlockList", blockList);

        return blocksCompound;
    }

    // ---- Helper methods ----

    private static String getBlockId(class_2680 state) {
        class_2960 loc = class_7923.field_41175.method_10221(state.method_26204());
        return loc.toString();
    }

    private static boolean shouldFilterBlock(class_2680 state) {
        return state.method_26204() instanceof ITrackBlock;
    }

    static class BogeyDetection {
        final class_2338 pos;
        final String bogeyType;
        final class_2487 bogeyData;
        final boolean upsideDown;

        BogeyDetection(class_2338 pos, String bogeyType, class_2487 bogeyData, boolean upsideDown) {
            this.pos = pos;
            this.bogeyType = bogeyType;
            this.bogeyData = bogeyData;
            this.upsideDown = upsideDown;
        }
    }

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
    private static class_2680 applyCaptureTransforms(class_2680 state) {
        // Sliding doors: set VISIBLE=false
        if (state.method_28498(SlidingDoorBlock.VISIBLE)) {
            state = state.method_11657(SlidingDoorBlock.VISIBLE, false);
        }
        // Doors: capture closed
        if (state.method_28498(class_2323.field_10945)) {
            state = state.method_11657(class_2323.field_10945, false);
        }
        // Controls: force OPEN=true
        if (state.method_28498(ControlsBlock.OPEN)) {
            state = state.method_11657(ControlsBlock.OPEN, true);
        }
        return state;
    }

    /**
     * Builds SoundQueue compound.
     * Structure: {Offset: int, Sources: list[{Tick: int, Pos: BlockPos compound}]}
     * Only includes sound-playing blocks (whistles, bells, note blocks)
     * within the [segStart, segEnd] range.
     */
    private static class_2487 buildSoundQueue(
            NbtSchematicLoader.LoadedSchematic schematic,
            class_2350 assemblyDirection,
            class_2338 anchorOffset,
            int segStart, int segEnd) {

        int anchorCoord = DirectionUtil.getPositionAlongAxis(anchorOffset, assemblyDirection);
        int axisStep = assemblyDirection.method_10171().method_10181();

        class_2499 sourcesTag = new class_2499();

        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    if (!isInCarriageRange(x, y, z, assemblyDirection, segStart, segEnd)) {
                        continue;
                    }
                    class_2680 state = schematic.getBlock(x, y, z);
                    if (!isPlayableBlock(state)) continue;

                    class_2338 schematicPos = new class_2338(x, y, z);
                    class_2338 localPos = schematicPos.method_10059(anchorOffset);
                    int posCoord = DirectionUtil.getPositionAlongAxis(schematicPos, assemblyDirection);
                    int tick = (posCoord - anchorCoord) * axisStep;

                    class_2487 entry = new class_2487();
                    entry.method_10569("Tick", tick);
                    entry.method_10566("Pos", class_2512.method_10692(localPos));
                    sourcesTag.add(entry);
                }
            }
        }

        class_2487 soundQueue = new class_2487();
        soundQueue.method_10569("Offset", 0);
        soundQueue.method_10566("Sources", sourcesTag);
        return soundQueue;
    }

    /** Sound-playing blocks: whistles, bells and note blocks. */
    private static boolean isPlayableBlock(class_2680 state) {
        return state.method_26204() instanceof WhistleBlock
                || state.method_26204() instanceof class_3709
                || state.method_26204() instanceof class_2428;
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
        if (registriesInitialized) {
            return;
        }

        String[] movementBehaviourPackages = {
            "com.simibubi.create.api.behaviour.movement.MovementBehaviour",
            "com.simibubi.create.content.contraptions.behaviour.MovementBehaviour",
            "com.simibubi.create.AllMovementBehaviours"
        };

        for (String className : movementBehaviourPackages) {
            try {
                Class<?> clazz = Class.forName(className);
                Field registryField = clazz.getField("REGISTRY");
                movementBehaviourRegistry = registryField.get(null);
                break;
            } catch (Exception e) {
                // try the next candidate class
            }
        }

        String[] interactionBehaviourPackages = {
            "com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour",
            "com.simibubi.create.content.contraptions.behaviour.MovingInteractionBehaviour",
            "com.simibubi.create.AllInteractionBehaviours"
        };

        for (String className : interactionBehaviourPackages) {
            try {
                Class<?> clazz = Class.forName(className);
                Field registryField = clazz.getField("REGISTRY");
                movingInteractionBehaviourRegistry = registryField.get(null);
                break;
            } catch (Exception e) {
                // try the next candidate class
            }
        }

        registriesInitialized = true;
    }

    private static boolean hasMovementBehaviour(class_2680 state) {
        // Sliding doors, controls and seats always count as actors
        if (state.method_26204() instanceof SlidingDoorBlock) {
            return true;
        }
        if (state.method_26204() instanceof ControlsBlock) {
            return true;
        }
        if (state.method_26204() instanceof SeatBlock) {
            return true;
        }
        // Otherwise look the state (or its block) up in Create's movement behaviour registry
        initializeBehaviourRegistries();
        if (movementBehaviourRegistry == null) return false;
        try {
            Method getMethod = movementBehaviourRegistry.getClass()
                .getMethod("get", class_2680.class);
            Object behaviour = getMethod.invoke(movementBehaviourRegistry, state);
            return behaviour != null;
        } catch (NoSuchMethodException e) {
            try {
                Method getMethod = movementBehaviourRegistry.getClass()
                    .getMethod("get", Object.class);
                return getMethod.invoke(movementBehaviourRegistry, state.method_26204()) != null;
            } catch (Exception ex) {
                // treat as no behaviour
            }
        } catch (Exception e) {
            // treat as no behaviour
        }
        return false;
    }

    private static boolean hasMovingInteractionBehaviour(class_2680 state) {
        // Sliding doors and controls always count as interactors
        if (state.method_26204() instanceof SlidingDoorBlock) {
            return true;
        }
        if (state.method_26204() instanceof ControlsBlock) {
            return true;
        }
        // Otherwise look the state (or its block) up in Create's interaction behaviour registry
        initializeBehaviourRegistries();
        if (movingInteractionBehaviourRegistry == null) return false;
        try {
            Method getMethod = movingInteractionBehaviourRegistry.getClass()
                .getMethod("get", class_2680.class);
            Object behaviour = getMethod.invoke(movingInteractionBehaviourRegistry, state);
            return behaviour != null;
        } catch (NoSuchMethodException e) {
            try {
                Method getMethod = movingInteractionBehaviourRegistry.getClass()
                    .getMethod("get", Object.class);
                return getMethod.invoke(movingInteractionBehaviourRegistry, state.method_26204()) != null;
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
