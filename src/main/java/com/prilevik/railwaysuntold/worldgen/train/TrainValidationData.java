package com.prilevik.railwaysuntold.worldgen.train;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

/**
 * What validating a train schematic yields: one Create carriage contraption per carriage, the
 * train's driving ends, and the bogey layout the train is put on the track with.
 */
public final class TrainValidationData {

    private TrainValidationData() {}

    /** One carriage: its {@code CarriageContraption} NBT (positions relative to its first bogey). */
    public record CarriageContraptionData(CompoundTag nbt, boolean hasForwardControls, boolean hasBackwardControls,
                                          List<AABB> glueBoxes) {}

    /** Which ways the train can be driven. */
    public record TrainControls(boolean forward, boolean backward) {}

    /** A bogey: offset from its carriage's first bogey, block id, Create bogey data and orientation. */
    public record BogeyInfo(BlockPos offsetFromCarriageAnchor, String bogeyBlockId, @Nullable CompoundTag bogeyData,
                            boolean upsideDown) {}

    /**
     * All bogeys in train order; the distance between the first and last bogey; how many of the bogeys
     * belong to each carriage; the distance from each carriage's last bogey to the next one's first.
     */
    public record BogeyLayout(List<BogeyInfo> bogeys, int bogeySpacing, List<Integer> bogeysPerCarriage,
                              List<Integer> interCarriageSpacings) {}

    /** A validation outcome: valid with the train's data, or invalid with the reason. */
    public static final class ValidationResult {
        public final boolean valid;
        @Nullable public final String errorMessage;
        @Nullable public final Direction assemblyDirection;
        public final List<CarriageContraptionData> carriages;
        @Nullable public final TrainControls controls;
        @Nullable public final BogeyLayout bogeyLayout;
        public final int trainHeight;

        private ValidationResult(boolean valid, @Nullable String errorMessage, @Nullable Direction assemblyDirection,
                                 List<CarriageContraptionData> carriages, @Nullable TrainControls controls,
                                 @Nullable BogeyLayout bogeyLayout, int trainHeight) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.assemblyDirection = assemblyDirection;
            this.carriages = List.copyOf(carriages);
            this.controls = controls;
            this.bogeyLayout = bogeyLayout;
            this.trainHeight = trainHeight;
        }

        public static ValidationResult failure(String errorMessage) {
            return new ValidationResult(false, errorMessage, null, List.of(), null, null, 0);
        }

        public static ValidationResult success(Direction assemblyDirection, List<CarriageContraptionData> carriages,
                                               TrainControls controls, BogeyLayout bogeyLayout, int trainHeight) {
            return new ValidationResult(true, null, assemblyDirection, carriages, controls, bogeyLayout, trainHeight);
        }

        /** The first carriage's contraption NBT; an empty tag for an invalid result. */
        public CompoundTag getFirstContraptionNbt() {
            return carriages.isEmpty() ? new CompoundTag() : carriages.get(0).nbt();
        }

        /**
         * How far each carriage's bogeys reach behind its first bogey, along the assembly axis.
         */
        public int carriageBogeySpan(int carriage) {
            int first = 0;
            for (int c = 0; c < carriage; c++) first += bogeyLayout.bogeysPerCarriage().get(c);
            int span = 0;
            for (int b = first; b < first + bogeyLayout.bogeysPerCarriage().get(carriage); b++) {
                BlockPos offset = bogeyLayout.bogeys().get(b).offsetFromCarriageAnchor();
                span = Math.max(span, Math.abs(assemblyDirection.getAxis() == Direction.Axis.X
                        ? offset.getX() : offset.getZ()));
            }
            return span;
        }

        /** Blocks of track the train's bogeys cover, from the first bogey to the last; 0 if invalid. */
        public int trackLength() {
            if (!valid || bogeyLayout == null) return 0;
            int length = 1;
            for (int c = 0; c < carriages.size(); c++) {
                length += carriageBogeySpan(c);
                if (c < bogeyLayout.interCarriageSpacings().size()) length += bogeyLayout.interCarriageSpacings().get(c);
            }
            return length;
        }
    }
}
