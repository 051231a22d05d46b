/*
 * Turns train structure-template NBT into a validation result. The NBT is first parsed as a
 * template, and its entity list is then scanned for saved carriage contraptions. If any carriages
 * are found, they are sorted nearest the station first and turned to the first carriage's assembly
 * direction. Their bogeys and controls are then read to build the bogey layout. Otherwise the
 * block layout goes to ContraptionAssembler along with the template's super glue boxes. Every
 * rejection is returned as a failure result carrying a message.
 */
package com.prilevik.railwaysuntold.worldgen.train;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Reads a train structure (vanilla structure-template NBT) into the carriages a starting train is
 * built from. "Flexible": a template holding Create carriage contraption entities (a train saved as it
 * stood on the track) is taken carriage by carriage; any other template is assembled from its blocks
 * (bogeys, controls, seats) by {@link ContraptionAssembler}. Either way the train needs bogeys and
 * Train Controls facing along it.
 */
public final class TrainSchematicValidator {

    private static final Logger LOGGER = LogUtils.getLogger();

    private TrainSchematicValidator() {}

    /**
     * Validates a train structure. {@code defaultAssemblyDirection} is used when the block layout leaves
     * the assembly direction open (see {@link ContraptionAssembler#assembleFromSchematic}).
     */
    public static TrainValidationData.ValidationResult loadAndValidateFlexible(CompoundTag nbt,
                                                                               Direction defaultAssemblyDirection) {
        // A null schematic means the tag lacks the template structure, so the method fails before
        // any entity is looked at.
        NbtSchematicLoader.LoadedSchematic schematic = NbtSchematicLoader.parseStructureTemplateNbt(nbt, "train");
        if (schematic == null) {
            return TrainValidationData.ValidationResult.failure("Not a structure template (no size, palette or blocks)");
        }
        // The entity list is read once and serves two uses: the carriage scan and, if that finds
        // nothing, the glue boxes for block assembly.
        ListTag entities = nbt.getList("entities", Tag.TAG_COMPOUND);
        List<CarriageEntityScanner.ScannedCarriage> carriages = CarriageEntityScanner.scan(entities);
        // Saved carriage entities take precedence, so glue boxes are ignored whenever at least one
        // carriage is found.
        if (!carriages.isEmpty()) {
            return fromCarriageEntities(carriages, schematic.getHeight());
        }
        return ContraptionAssembler.assembleFromSchematic(schematic, defaultAssemblyDirection, glueBoxes(entities));
    }

    /** Create super glue entities of the template as boxes in template space. */
    private static List<AABB> glueBoxes(ListTag entities) {
        List<AABB> boxes = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            // Each entry wraps the entity data under "nbt"; the position is read from the wrapper
            // itself.
            CompoundTag wrapper = entities.getCompound(i);
            CompoundTag nbt = wrapper.getCompound("nbt");
            if (!"create:super_glue".equals(nbt.getString("id"))) continue;
            Vec3 pos = CarriageEntityScanner.extractEntityPosition(wrapper);
            ListTag from = nbt.getList("From", Tag.TAG_DOUBLE);
            ListTag to = nbt.getList("To", Tag.TAG_DOUBLE);
            // Entries without a position, or whose From/To hold fewer than three doubles, are
            // skipped. From/To are offsets from the entity, so From (-1,0,-1) and To (1,2,1) at
            // (5,64,3) give the box (4,64,2)-(6,66,4).
            if (pos == null || from.size() < 3 || to.size() < 3) continue;
            boxes.add(new AABB(from.getDouble(0), from.getDouble(1), from.getDouble(2),
                    to.getDouble(0), to.getDouble(1), to.getDouble(2)).move(pos.x, pos.y, pos.z));
        }
        return boxes;
    }

    /** A bogey found in a carriage contraption's block list. */
    private record ContraptionBogey(BlockPos pos, String blockId, CompoundTag data) {}

    /**
     * The virtual assembler: the carriages saved in the template, nearest the station first. A carriage
     * assembled facing another way than the first one is turned to the first one's assembly direction.
     */
    private static TrainValidationData.ValidationResult fromCarriageEntities(
            List<CarriageEntityScanner.ScannedCarriage> scanned, int trainHeight) {
        // The copy keeps the sort from reordering the caller's list.
        List<CarriageEntityScanner.ScannedCarriage> carriages = new ArrayList<>(scanned);
        CarriageEntityScanner.sortNearestStationFirst(carriages);
        // After sorting, the first carriage fixes the assembly direction for the whole train. The
        // caller only reaches here with a non-empty list.
        Direction assembly = carriages.get(0).assemblyDirection();

        List<TrainValidationData.CarriageContraptionData> data = new ArrayList<>();
        List<TrainValidationData.BogeyInfo> bogeys = new ArrayList<>();
        List<Integer> bogeysPerCarriage = new ArrayList<>();
        List<Integer> interSpacings = new ArrayList<>();
        // Controls are ORed across carriages, so one driving end anywhere makes the train drivable
        // that way.
        boolean forward = false;
        boolean backward = false;
        // This holds the previous carriage's last bogey coordinate along the assembly axis, used
        // for the gap to the next carriage.
        double previousLastBogey = 0;
        double firstBogeyAlong = 0;
        double lastBogeyAlong = 0;

        for (int c = 0; c < carriages.size(); c++) {
            CarriageEntityScanner.ScannedCarriage carriage = carriages.get(c);
            if (carriage.contraption() == null) {
                return TrainValidationData.ValidationResult.failure("Carriage " + (c + 1) + " has no contraption data");
            }
            // Rotating a copy leaves the scanned carriage's tag unchanged.
            CompoundTag contraption = carriage.contraption().copy();
            Rotation turn = rotationBetween(carriage.assemblyDirection(), assembly);
            if (turn != Rotation.NONE) {
                LOGGER.info("[VIRTUAL-ASSEMBLER] Turning carriage {} from {} to {}", c + 1,
                        carriage.assemblyDirection(), assembly);
                rotateContraption(contraption, turn);
            }
            // Bogeys are found after rotation, so their order and offsets are in the shared
            // assembly frame.
            List<ContraptionBogey> found = findBogeys(contraption, assembly);
            if (found.isEmpty()) {
                return TrainValidationData.ValidationResult.failure("Carriage " + (c + 1) + " has no bogey");
            }
            boolean front = contraption.getBoolean("FrontControls");
            boolean back = contraption.getBoolean("BackControls");
            forward |= front;
            backward |= back;

            // Offsets are relative to the carriage's first bogey in assembly order. For example,
            // bogeys at (2,0,0) and (7,0,0) give offsets (0,0,0) and (5,0,0).
            BlockPos anchor = found.get(0).pos();
            for (ContraptionBogey bogey : found) {
                bogeys.add(new TrainValidationData.BogeyInfo(bogey.pos().subtract(anchor), bogey.blockId(),
                        bogey.data().contains("BogeyData", Tag.TAG_COMPOUND) ? bogey.data().getCompound("BogeyData") : null,
                        bogey.data().getBoolean("UpsideDown")));
            }
            bogeysPerCarriage.add(found.size());

            // Each bogey's train-wide coordinate is the carriage position on the axis plus the
            // bogey's local coordinate. If the previous last bogey sat at 10.0 and this first at
            // 14.0, the gap recorded is 4.
            double base = CarriageGeometryCalculator.componentAlongAxis(carriage.pos(), assembly.getAxis());
            double first = base + along(found.get(0).pos(), assembly);
            double last = base + along(found.get(found.size() - 1).pos(), assembly);
            if (c == 0) firstBogeyAlong = first;
            else interSpacings.add((int) Math.round(Math.abs(first - previousLastBogey)));
            previousLastBogey = last;
            lastBogeyAlong = last;
            data.add(new TrainValidationData.CarriageContraptionData(contraption, front, back, List.of()));
        }
        // A train with no driving end in either direction is rejected.
        if (!forward && !backward) {
            return TrainValidationData.ValidationResult.failure(
                    "No train controls found, or controls are not aligned with assembly direction " + assembly);
        }
        // The layout's spacing spans the whole train, so a first bogey at 3.0 and a last at 27.0
        // give 24.
        return TrainValidationData.ValidationResult.success(assembly, data,
                new TrainValidationData.TrainControls(forward, backward),
                new TrainValidationData.BogeyLayout(bogeys, (int) Math.round(Math.abs(lastBogeyAlong - firstBogeyAlong)),
                        bogeysPerCarriage, interSpacings),
                trainHeight);
    }

    /**
     * Only the axis matters here: X for east/west, otherwise Z. The direction's sign is applied by
     * the caller where needed.
     */
    private static double along(BlockPos pos, Direction direction) {
        return direction.getAxis() == Direction.Axis.X ? pos.getX() : pos.getZ();
    }

    /** Bogey blocks of a contraption's block list, ordered along the assembly direction. */
    private static List<ContraptionBogey> findBogeys(CompoundTag contraption, Direction assembly) {
        CompoundTag blocks = contraption.getCompound("Blocks");
        ListTag palette = blocks.getList("Palette", Tag.TAG_COMPOUND);
        ListTag list = blocks.getList("BlockList", Tag.TAG_COMPOUND);
        HolderGetter<Block> lookup = BuiltInRegistries.BLOCK.asLookup();
        List<ContraptionBogey> found = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int index = entry.getInt("State");
            // Palette indices out of range are skipped instead of read.
            if (index < 0 || index >= palette.size()) continue;
            BlockState state = NbtUtils.readBlockState(lookup, palette.getCompound(index));
            // Any block whose class extends Create's bogey block counts as a bogey, whatever its
            // id.
            if (state.getBlock() instanceof AbstractBogeyBlock<?>) {
                found.add(new ContraptionBogey(BlockPos.of(entry.getLong("Pos")),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), entry.getCompound("Data")));
            }
        }
        // Multiplying by the axis step orders bogeys as one moves in the assembly direction. For
        // NORTH, z=0 has key 0 and z=-5 has key 5, so the bogey at z=0 comes first.
        int sign = assembly.getAxisDirection().getStep();
        found.sort(Comparator.comparingDouble(b -> along(b.pos(), assembly) * sign));
        return found;
    }

    /** The turn about Y taking {@code from} to {@code to} (both horizontal). */
    static Rotation rotationBetween(Direction from, Direction to) {
        // Each of the four turns is tried, and two horizontal directions always match one of them.
        // A non-horizontal input such as UP finds no match and falls back to NONE.
        for (Rotation rotation : Rotation.values()) {
            if (rotation.rotate(from) == to) return rotation;
        }
        return Rotation.NONE;
    }

    /** Turns a carriage contraption's blocks, block data, seats and assembly direction about Y. */
    static void rotateContraption(CompoundTag contraption, Rotation rotation) {
        // The pivot is the origin, the same one the rotate helper below uses for positions.
        StructureTransform transform = new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, rotation);
        HolderGetter<Block> lookup = BuiltInRegistries.BLOCK.asLookup();
        CompoundTag blocks = contraption.getCompound("Blocks");
        ListTag palette = blocks.getList("Palette", Tag.TAG_COMPOUND);
        // Original states are kept because the palette is replaced, and block data must be
        // transformed against the state it was saved with.
        List<BlockState> original = new ArrayList<>();
        ListTag turnedPalette = new ListTag();
        for (int i = 0; i < palette.size(); i++) {
            BlockState state = NbtUtils.readBlockState(lookup, palette.getCompound(i));
            original.add(state);
            turnedPalette.add(NbtUtils.writeBlockState(FramedBlockStateTransformer.transform(state, transform)));
        }
        blocks.put("Palette", turnedPalette);
        ListTag list = blocks.getList("BlockList", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Palette order is preserved, so each entry's State index still points at its turned
            // state.
            entry.putLong("Pos", rotate(BlockPos.of(entry.getLong("Pos")), rotation).asLong());
            int index = entry.getInt("State");
            // Block data is transformed only for entries with a valid palette index.
            if (entry.contains("Data", Tag.TAG_COMPOUND) && index >= 0 && index < original.size()) {
                FramedBlockNbtTransformer.transform(entry.getCompound("Data"), original.get(index), transform, lookup);
            }
        }
        ListTag seats = contraption.getList("Seats", Tag.TAG_COMPOUND);
        for (int i = 0; i < seats.size(); i++) {
            // Seat positions are replaced in place with the turned position.
            seats.set(i, NbtUtils.writeBlockPos(rotate(NbtUtils.readBlockPos(seats.getCompound(i)), rotation)));
        }
        ListTag conductors = contraption.getList("ConductorSeats", Tag.TAG_COMPOUND);
        for (int i = 0; i < conductors.size(); i++) {
            CompoundTag seat = conductors.getCompound(i);
            seat.put("Pos", NbtUtils.writeBlockPos(rotate(NbtUtils.readBlockPos(seat.getCompound("Pos")), rotation)));
        }
        // The old direction is read before being overwritten, then turned by the same rotation.
        Direction assembly = CarriageEntityScanner.extractAssemblyDirection(contraption);
        contraption.putString("AssemblyDirection", rotation.rotate(assembly).name());
    }

    private static BlockPos rotate(BlockPos pos, Rotation rotation) {
        return switch (rotation) {
            // Clockwise maps (x,z) to (-z,x), so (1,0,2) becomes (-2,0,1) and east (+x) turns to
            // south (+z). Any other rotation, including NONE, leaves the position unchanged.
            case CLOCKWISE_90 -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case CLOCKWISE_180 -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
            default -> pos;
        };
    }
}
