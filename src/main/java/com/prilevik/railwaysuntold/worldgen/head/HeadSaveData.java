/*
 * Captures the persistent state of a track expansion head as an immutable tree of records and
 * converts that tree to and from stored data with Mojang codecs. fromHead reads the live head and
 * its village targeting state, turning nullable getters into Optionals, and CODEC writes the
 * result. The seven group MapCodecs are merged into one flat map, so their keys share a single
 * namespace, while RunwayZone, PlacedStation, LayoutBounds and StationPlan are written as nested
 * objects under their own keys. Most keys are optional with defaults, so missing keys decode to 0,
 * false, an empty list or Optional.empty. The nested types convert back to runtime objects but
 * restore only the fields they store.
 */
package com.prilevik.railwaysuntold.worldgen.head;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.state.VillageTargetingState;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.StationPlan;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Codec record for serializing/deserializing TrackExpansionHead state.
 * Fields are grouped by domain concern.
 */
public record HeadSaveData(
    Core core,
    CurveState curve,
    Branching branching,
    VillageTargeting village,
    RunwayState runway,
    Pause pause,
    Misc misc
) {

    /**
     * Stores a Direction as its 3D data value integer. This is a plain xmap, so decoding never
     * produces a DataResult error of its own. It is public so other codecs can use the same
     * integer form.
     */
    public static final Codec<Direction> DIRECTION_3D_CODEC = Codec.INT.xmap(
        Direction::from3DDataValue,
        Direction::get3DDataValue
    );

    /**
     * Stores the enum constant name. An unknown name comes back as a DataResult error instead of a
     * thrown exception. Renaming a DiagonalDirection constant would make previously written names
     * fail to decode.
     */
    private static final Codec<DiagonalDirection> DIAGONAL_CODEC = Codec.STRING.comapFlatMap(
        name -> {
            try { return DataResult.success(DiagonalDirection.valueOf(name)); }
            catch (IllegalArgumentException e) { return DataResult.error(() -> "Unknown diagonal direction: " + name); }
        },
        Enum::name
    );

    /**
     * Both keys are required, so a stored plan without arrivalPos or arrivalDir fails to decode.
     */
    private static final Codec<StationPlan> STATION_PLAN_CODEC = RecordCodecBuilder.create(i -> i.group(
        BlockPos.CODEC.fieldOf("arrivalPos").forGetter(StationPlan::arrivalPos),
        DIRECTION_3D_CODEC.fieldOf("arrivalDir").forGetter(StationPlan::arrivalDir)
    ).apply(i, StationPlan::new));

    /**
     * Identity, position and heading of a head, grouped as the first block of keys in the merged
     * map.
     */
    public record Core(
        UUID headId,
        Optional<UUID> parentHeadId,
        int headNumber,
        int branchDepth,
        BlockPos position,
        Direction direction,
        Direction initialDirection,
        boolean complete,
        Optional<BlockPos> originPos
    ) {
        /**
         * headId, headNumber, pos, dir and initialDir have no defaults, so if any is absent the
         * whole HeadSaveData fails to decode. The stored keys differ from the component names
         * (pos, dir, initialDir), and changing them would break reading data already written.
         */
        static final MapCodec<Core> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("headId").forGetter(Core::headId),
            UUIDUtil.CODEC.optionalFieldOf("parentHeadId").forGetter(Core::parentHeadId),
            Codec.INT.fieldOf("headNumber").forGetter(Core::headNumber),
            Codec.INT.optionalFieldOf("branchDepth", 0).forGetter(Core::branchDepth),
            BlockPos.CODEC.fieldOf("pos").forGetter(Core::position),
            DIRECTION_3D_CODEC.fieldOf("dir").forGetter(Core::direction),
            DIRECTION_3D_CODEC.fieldOf("initialDir").forGetter(Core::initialDirection),
            Codec.BOOL.optionalFieldOf("complete", false).forGetter(Core::complete),
            BlockPos.CODEC.optionalFieldOf("originPos").forGetter(Core::originPos)
        ).apply(i, Core::new));
    }

    /**
     * The two curve directions are held as the integers returned by getValue() on the head's curve
     * direction objects, not as the objects themselves.
     */
    public record CurveState(
        int blocksSinceLastCurve,
        int previousCurveDirection,
        int priorCurveDirection,
        boolean lastPlacementWasEmergencyCurve
    ) {
        /**
         * Every key here has a default of 0 or false, so an entry with no curve keys decodes to a
         * head with no curve history.
         */
        static final MapCodec<CurveState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("blocksSinceLastCurve", 0).forGetter(CurveState::blocksSinceLastCurve),
            Codec.INT.optionalFieldOf("prevCurveDir", 0).forGetter(CurveState::previousCurveDirection),
            Codec.INT.optionalFieldOf("priorCurveDir", 0).forGetter(CurveState::priorCurveDirection),
            Codec.BOOL.optionalFieldOf("emergencyCurve", false).forGetter(CurveState::lastPlacementWasEmergencyCurve)
        ).apply(i, CurveState::new));
    }

    public record Branching(
        int blocksSinceLastBranch,
        List<UUID> childBranchIds,
        Optional<BlockPos> branchOriginPos,
        Optional<Direction> parentTrackDirection
    ) {
        /**
         * A missing childBranchIds key decodes to an immutable empty list. parentTrackDir uses the
         * same integer direction form as the Core directions.
         */
        static final MapCodec<Branching> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("blocksSinceLastBranch", 0).forGetter(Branching::blocksSinceLastBranch),
            UUIDUtil.CODEC.listOf().optionalFieldOf("childBranchIds", List.of()).forGetter(Branching::childBranchIds),
            BlockPos.CODEC.optionalFieldOf("branchOriginPos").forGetter(Branching::branchOriginPos),
            DIRECTION_3D_CODEC.optionalFieldOf("parentTrackDir").forGetter(Branching::parentTrackDirection)
        ).apply(i, Branching::new));
    }

    /**
     * Progress toward a target village, from choosing it through placing a station. Each Optional
     * is stored only when present.
     */
    public record VillageTargeting(
        Optional<UUID> targetVillageId,
        Optional<BlockPos> targetVillageCenter,
        int initialDistanceToVillage,
        boolean hasReachedVillage,
        int villageDeferCount,
        boolean villageConfirmed,
        boolean stationPlaced,
        Optional<PlacedStation> placedStation,
        Optional<BlockPos> approachWaypoint,
        Optional<BlockPos> explorationTarget,
        Optional<StationPlan> lockedStationPlan,
        Optional<LayoutBounds> layoutBounds
    ) {
        /**
         * RecordCodecBuilder groups accept at most sixteen fields; this group uses twelve. Keys
         * must stay unique across all seven merged groups because they share one map.
         */
        static final MapCodec<VillageTargeting> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.optionalFieldOf("targetVillageId").forGetter(VillageTargeting::targetVillageId),
            BlockPos.CODEC.optionalFieldOf("targetVillageCenter").forGetter(VillageTargeting::targetVillageCenter),
            Codec.INT.optionalFieldOf("initialDistanceToVillage", 0).forGetter(VillageTargeting::initialDistanceToVillage),
            Codec.BOOL.optionalFieldOf("hasReachedVillage", false).forGetter(VillageTargeting::hasReachedVillage),
            Codec.INT.optionalFieldOf("villageDeferCount", 0).forGetter(VillageTargeting::villageDeferCount),
            Codec.BOOL.optionalFieldOf("villageConfirmed", false).forGetter(VillageTargeting::villageConfirmed),
            Codec.BOOL.optionalFieldOf("stationPlaced", false).forGetter(VillageTargeting::stationPlaced),
            PlacedStation.CODEC.optionalFieldOf("placedStation").forGetter(VillageTargeting::placedStation),
            BlockPos.CODEC.optionalFieldOf("approachWaypoint").forGetter(VillageTargeting::approachWaypoint),
            BlockPos.CODEC.optionalFieldOf("explorationTarget").forGetter(VillageTargeting::explorationTarget),
            STATION_PLAN_CODEC.optionalFieldOf("lockedStationPlan").forGetter(VillageTargeting::lockedStationPlan),
            LayoutBounds.CODEC.optionalFieldOf("layoutBounds").forGetter(VillageTargeting::layoutBounds)
        ).apply(i, VillageTargeting::new));
    }

    /**
     * runwayConfirmed and the zone are stored separately, so a confirmed flag can be saved without
     * a zone (see fromHead).
     */
    public record RunwayState(
        boolean runwayConfirmed,
        Optional<RunwayZone> zone
    ) {
        /**
         * The zone is written as a nested object under runwayZone. Its own keys therefore cannot
         * clash with PlacedStation's keys of the same names.
         */
        static final MapCodec<RunwayState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("runwayConfirmed", false).forGetter(RunwayState::runwayConfirmed),
            RunwayZone.CODEC.optionalFieldOf("runwayZone").forGetter(RunwayState::zone)
        ).apply(i, RunwayState::new));
    }

    public record Pause(
        boolean paused,
        long pausedAtTime
    ) {
        /**
         * The pause time is a long with a default of 0, so an entry with no pause keys decodes as
         * not paused at time 0.
         */
        static final MapCodec<Pause> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("paused", false).forGetter(Pause::paused),
            Codec.LONG.optionalFieldOf("pausedAtTime", 0L).forGetter(Pause::pausedAtTime)
        ).apply(i, Pause::new));
    }

    public record Misc(
        int torchPlacementOffset,
        int blocksSinceLastEvent,
        Optional<DiagonalDirection> diagonalHeading
    ) {
        /**
         * An unknown diagonal name fails through DIAGONAL_CODEC instead of defaulting.
         */
        static final MapCodec<Misc> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("torchPlacementOffset", 0).forGetter(Misc::torchPlacementOffset),
            Codec.INT.optionalFieldOf("blocksSinceLastEvent", 0).forGetter(Misc::blocksSinceLastEvent),
            DIAGONAL_CODEC.optionalFieldOf("diagonalHeading").forGetter(Misc::diagonalHeading)
        ).apply(i, Misc::new));
    }

    /**
     * Stored form of a confirmed runway zone; all five values are required inside the nested
     * object.
     */
    public record RunwayZone(
        BlockPos stationPos,
        Direction trackDirection,
        Direction approachDirection,
        BlockPos trackStart,
        BlockPos trackEnd
    ) {
        static final Codec<RunwayZone> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("stationPos").forGetter(RunwayZone::stationPos),
            DIRECTION_3D_CODEC.fieldOf("trackDir").forGetter(RunwayZone::trackDirection),
            DIRECTION_3D_CODEC.fieldOf("approachDir").forGetter(RunwayZone::approachDirection),
            BlockPos.CODEC.fieldOf("trackStart").forGetter(RunwayZone::trackStart),
            BlockPos.CODEC.fieldOf("trackEnd").forGetter(RunwayZone::trackEnd)
        ).apply(i, RunwayZone::new));

        /**
         * Copies the five public fields of the edge finder's zone one to one.
         */
        public static RunwayZone from(VillageEdgeFinder.StationZone zone) {
            return new RunwayZone(zone.stationPosition, zone.trackDirection,
                zone.approachDirection, zone.trackStart, zone.trackEnd);
        }

        public VillageEdgeFinder.StationZone toStationZone() {
            // The sixth StationZone argument is not stored and comes back as null, so code reading
            // a restored zone must handle null there.
            return new VillageEdgeFinder.StationZone(
                stationPos, trackDirection,
                approachDirection, trackStart, trackEnd, null
            );
        }
    }

    /** The station a head placed and has yet to pass: its track entry, far end and direction. */
    public record PlacedStation(
        BlockPos trackStart,
        BlockPos trackEnd,
        Direction trackDirection
    ) {
        /**
         * All three keys are required, so a placedStation object missing any of them fails to
         * decode.
         */
        static final Codec<PlacedStation> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("trackStart").forGetter(PlacedStation::trackStart),
            BlockPos.CODEC.fieldOf("trackEnd").forGetter(PlacedStation::trackEnd),
            DIRECTION_3D_CODEC.fieldOf("trackDir").forGetter(PlacedStation::trackDirection)
        ).apply(i, PlacedStation::new));

        /**
         * Keeps only the track start, end and direction of the placement result.
         */
        public static PlacedStation from(SchematicPlacer.SchematicPlacementResult station) {
            return new PlacedStation(station.trackStart, station.trackEnd, station.trackDirection);
        }

        /** The station's position, name and footprint are not saved. */
        public SchematicPlacer.SchematicPlacementResult toPlacementResult() {
            // The null arguments are the values listed in the comment above; only the three stored
            // track values are filled in.
            return new SchematicPlacer.SchematicPlacementResult(
                true, null, trackStart, trackEnd, trackDirection, null, null
            );
        }
    }

    /**
     * Serializable representation of PredictedVillageLayout bounds.
     * The per-building list is not saved.
     */
    public record LayoutBounds(
        int minX, int minY, int minZ,
        int maxX, int maxY, int maxZ,
        int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ
    ) {
        /**
         * All ten bounds are required. Block bounds and chunk bounds are stored independently
         * rather than one being derived from the other.
         */
        static final Codec<LayoutBounds> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("minX").forGetter(LayoutBounds::minX),
            Codec.INT.fieldOf("minY").forGetter(LayoutBounds::minY),
            Codec.INT.fieldOf("minZ").forGetter(LayoutBounds::minZ),
            Codec.INT.fieldOf("maxX").forGetter(LayoutBounds::maxX),
            Codec.INT.fieldOf("maxY").forGetter(LayoutBounds::maxY),
            Codec.INT.fieldOf("maxZ").forGetter(LayoutBounds::maxZ),
            Codec.INT.fieldOf("minChunkX").forGetter(LayoutBounds::minChunkX),
            Codec.INT.fieldOf("maxChunkX").forGetter(LayoutBounds::maxChunkX),
            Codec.INT.fieldOf("minChunkZ").forGetter(LayoutBounds::minChunkZ),
            Codec.INT.fieldOf("maxChunkZ").forGetter(LayoutBounds::maxChunkZ)
        ).apply(i, LayoutBounds::new));

        /**
         * Flattens the layout's total block bounding box and its chunk bounds into ten integers.
         */
        public static LayoutBounds fromLayout(PredictedVillageLayout layout) {
            BoundingBox tb = layout.totalBounds();
            ChunkBounds cb = layout.chunkBounds();
            return new LayoutBounds(
                tb.minX(), tb.minY(), tb.minZ(), tb.maxX(), tb.maxY(), tb.maxZ(),
                cb.minChunkX(), cb.maxChunkX(), cb.minChunkZ(), cb.maxChunkZ()
            );
        }

        /**
         * Rebuilds a layout from bounds alone. The chunk bounds are taken from storage rather than
         * recomputed from the block box.
         */
        public PredictedVillageLayout toLayout() {
            BoundingBox totalBounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            ChunkBounds chunkBounds = new ChunkBounds(minChunkX, maxChunkX, minChunkZ, maxChunkZ);
            // The center is the integer midpoint on each axis, and Java division truncates toward
            // zero. For example, minX -10 and maxX 5 give -5 / 2 = -2, and minX 0 and maxX 7 give
            // 3.
            BlockPos center = new BlockPos(
                (totalBounds.minX() + totalBounds.maxX()) / 2,
                (totalBounds.minY() + totalBounds.maxY()) / 2,
                (totalBounds.minZ() + totalBounds.maxZ()) / 2
            );
            // The layout's ChunkPos is derived from that center. The empty building list means
            // code that iterates the restored layout's buildings finds none.
            return new PredictedVillageLayout(
                new ChunkPos(center), totalBounds, chunkBounds, center, List.of()
            );
        }
    }

    /**
     * Each MapCodec contributes its keys directly to one shared map rather than a nested object
     * per group. Decoding builds the seven groups and passes them to the constructor in this
     * order.
     */
    public static final Codec<HeadSaveData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Core.MAP_CODEC.forGetter(HeadSaveData::core),
        CurveState.MAP_CODEC.forGetter(HeadSaveData::curve),
        Branching.MAP_CODEC.forGetter(HeadSaveData::branching),
        VillageTargeting.MAP_CODEC.forGetter(HeadSaveData::village),
        RunwayState.MAP_CODEC.forGetter(HeadSaveData::runway),
        Pause.MAP_CODEC.forGetter(HeadSaveData::pause),
        Misc.MAP_CODEC.forGetter(HeadSaveData::misc)
    ).apply(i, HeadSaveData::new));

    /**
     * Builds a snapshot from the head's current getters. The head and its village state must be
     * non-null.
     */
    public static HeadSaveData fromHead(TrackExpansionHead head) {
        VillageTargetingState vs = head.getVillageState();
        // The zone is saved only when the runway is reported confirmed and the zone object is
        // non-null. Otherwise it is empty, while runwayConfirmed is still saved from
        // hasConfirmedRunway.
        VillageEdgeFinder.StationZone confirmedRunway = vs.getConfirmedRunway();
        Optional<RunwayZone> zone = (vs.hasConfirmedRunway() && confirmedRunway != null)
            ? Optional.of(RunwayZone.from(confirmedRunway))
            : Optional.empty();

        // getOutwardOrigin is wrapped with Optional.of and must return non-null, unlike the
        // ofNullable getters. The two curve direction getters must also be non-null because
        // getValue is called on them. List.copyOf takes an immutable snapshot of the child IDs and
        // throws on a null element.
        return new HeadSaveData(
            new Core(
                head.getHeadId(),
                Optional.ofNullable(head.getParentHeadId()),
                head.getHeadNumber(),
                head.getBranchDepth(),
                head.getPosition(),
                head.getDirection(),
                head.getInitialDirection(),
                head.isComplete(),
                Optional.of(head.getOutwardOrigin())
            ),
            new CurveState(
                head.getBlocksSinceLastCurve(),
                head.getPreviousCurveDirection().getValue(),
                head.getPriorCurveDirection().getValue(),
                head.wasLastPlacementEmergencyCurve()
            ),
            new Branching(
                head.getBlocksSinceLastBranch(),
                List.copyOf(head.getChildBranchIds()),
                Optional.ofNullable(head.getBranchOriginPos()),
                Optional.ofNullable(head.getParentTrackDirection())
            ),
            new VillageTargeting(
                Optional.ofNullable(vs.getTargetVillageId()),
                Optional.ofNullable(vs.getTargetVillageCenter()),
                vs.getInitialDistanceToVillage(),
                vs.hasReachedVillage(),
                vs.getVillageDeferCount(),
                vs.isVillageConfirmed(),
                vs.isStationPlaced(),
                Optional.ofNullable(vs.getPlacedStation()).map(PlacedStation::from),
                Optional.ofNullable(vs.getApproachWaypoint()),
                Optional.ofNullable(vs.getExplorationTarget()),
                Optional.ofNullable(vs.getLockedStationPlan()),
                Optional.ofNullable(vs.getPrecomputedLayout()).map(LayoutBounds::fromLayout)
            ),
            new RunwayState(
                vs.hasConfirmedRunway(),
                zone
            ),
            new Pause(
                head.isPaused(),
                head.getPausedAtTime()
            ),
            new Misc(
                head.getTorchPlacementOffset(),
                head.getBlocksSinceLastEvent(),
                Optional.ofNullable(head.getDiagonalHeading())
            )
        );
    }
}
