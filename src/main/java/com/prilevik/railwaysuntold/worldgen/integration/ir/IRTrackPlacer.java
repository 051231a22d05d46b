/*
 * Turns segment and switch specifications into Immersive Railroading track by filling in IR rail
 * settings and placement info, asking IR's RailInfo for a builder, and reading the block cells and
 * centerline from that builder before anything is built. Every placement then goes through
 * placeBuilder. It checks that the chunks are loaded, clears the corridor, lays foundations,
 * applies the configured canBuild policy, builds, verifies the result at once, and schedules two
 * later checks that only write to the log. Switches also get a reflected straight-branch endpoint,
 * and after a successful build a control lever. The static state is a per-origin rejection
 * counter, used only through synchronized methods, and an atomic counter that numbers verification
 * runs.
 */
package com.prilevik.railwaysuntold.worldgen.integration.ir;

import cam72cam.immersiverailroading.IRItems;
import cam72cam.immersiverailroading.items.nbt.RailSettings;
import cam72cam.immersiverailroading.library.Gauge;
import cam72cam.immersiverailroading.library.SwitchState;
import cam72cam.immersiverailroading.library.TrackDirection;
import cam72cam.immersiverailroading.library.TrackItems;
import cam72cam.immersiverailroading.library.TrackPositionType;
import cam72cam.immersiverailroading.library.TrackSmoothing;
import cam72cam.immersiverailroading.tile.TileRail;
import cam72cam.immersiverailroading.tile.TileRailBase;
import cam72cam.immersiverailroading.track.BuilderBase;
import cam72cam.immersiverailroading.track.BuilderCubicCurve;
import cam72cam.immersiverailroading.track.BuilderSwitch;
import cam72cam.immersiverailroading.track.TrackBase;
import cam72cam.immersiverailroading.util.PlacementInfo;
import cam72cam.immersiverailroading.util.RailInfo;
import cam72cam.mod.item.ItemStack;
import cam72cam.mod.math.Vec3d;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.ServerTickHandler;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.worldgen.backend.BezierSegmentData;
import com.prilevik.railwaysuntold.worldgen.network.RailNetwork;
import com.prilevik.railwaysuntold.worldgen.placement.support.SupportConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Builds Immersive Railroading track geometry through IR's own {@link RailInfo} /
 * {@link BuilderBase} machinery and prepares the foundation and clearance around it.
 */
final class IRTrackPlacer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String IR_MOD_ID = "immersiverailroading";
    private static final String DEFAULT_RAIL_BED = "minecraft:gravel";
    private static final String DEFAULT_RAIL_BED_FILL = "minecraft:cobblestone";
    /**
     * Caps how many problem strings one verification keeps, so a badly failing segment adds only a
     * bounded amount to the log; the counts stay exact.
     */
    private static final int MAX_PROBLEM_SAMPLES = 12;
    /**
     * Every placement that reaches the build step takes a fresh number from this counter, so its
     * immediate and delayed log lines can be matched up.
     */
    private static final AtomicLong NEXT_VERIFICATION_ID = new AtomicLong();
    /**
     * Used only when IR's own config cannot be read; 0.05 lets 1 unsupported cell in 20 pass.
     */
    private static final double DEFAULT_IR_FLOATING_PERCENT = 0.05;

    /**
     * recordRejection empties the map once it holds more than this many origins, so up to 65
     * entries can exist before the reset.
     */
    private static final int MAX_TRACKED_REJECTION_ORIGINS = 64;
    /**
     * Counts consecutive rejected placements per origin. It is a plain HashMap, so it is only read
     * or written inside the synchronized recordRejection and clearRejections.
     */
    private static final HashMap<BlockPos, Integer> REJECTIONS_BY_ORIGIN = new HashMap<>();

    private IRTrackPlacer() {
    }

    /**
     * SUCCESS carries the placed cells and the centerline. RETRY means something that may change
     * later blocked the build: unloaded chunks, a block that could not be read or set, or the
     * RETRY policy. FAILED is final for this attempt.
     */
    record PlaceOutcome(PlaceOutcome.Status status, List<BlockPos> cells,
            List<BezierSegmentData> centerline) {
        enum Status {
            SUCCESS,
            RETRY,
            FAILED
        }

        /**
         * Non-success outcomes carry empty immutable lists, so callers never see null cells or
         * centerline.
         */
        static PlaceOutcome retry() {
            return new PlaceOutcome(Status.RETRY, List.of(), List.of());
        }

        static PlaceOutcome failed() {
            return new PlaceOutcome(Status.FAILED, List.of(), List.of());
        }
    }

    /**
     * throughEndpoint is the end of the straight branch as read from IR's preview builder, or the
     * spec's nominal endpoint if that read fails. It is returned even when the placement itself
     * did not succeed.
     */
    record SwitchPlaceOutcome(PlaceOutcome placement, BlockPos throughEndpoint) {}

    /**
     * Touch every third-party API this class depends on, so a missing one fails here at once
     * instead of on every segment build.
     */
    static void probe() {
        Gauge.from(1.435);
        RailSettings.from(new ItemStack(IRItems.ITEM_TRACK_BLUEPRINT, 1));
        TrackItems.valueOf("CUSTOM");
        TrackItems.valueOf("SWITCH");
        // adjustedSwitchThroughEndpoint reads this private field by reflection, so its absence is
        // reported here as an IllegalStateException.
        try {
            BuilderSwitch.class.getDeclaredField("straightBuilder");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unsupported IR BuilderSwitch layout", e);
        }
    }

    /** Build one {@link IRGeometryMapper.Kind#STRAIGHT} or {@link IRGeometryMapper.Kind#CUSTOM} segment. */
    static PlaceOutcome place(ServerLevel level, IRGeometryMapper.IRSegmentSpec spec) {
        // The default always clears the air corridor above the rail before building.
        return place(level, spec, true);
    }

    /**
     * @param clearCorridor {@code false} skips the air clear above the rail; callers that have
     *                      already cleared the space themselves use this.
     */
    static PlaceOutcome place(ServerLevel level, IRGeometryMapper.IRSegmentSpec spec, boolean clearCorridor) {
        RailSettings settings = buildSettings(spec);
        // The start sits at the centre of the origin block. The builder is anchored at the origin
        // below, so these coordinates are relative to it.
        PlacementInfo at = new PlacementInfo(new Vec3d(0.5, 0, 0.5), TrackDirection.NONE, spec.startYaw(), null);
        // Only CUSTOM segments get an explicit end placement, at the block-centred relative offset
        // with the reversed end yaw. STRAIGHT passes null and relies on settings.length alone.
        PlacementInfo to = spec.kind() == IRGeometryMapper.Kind.CUSTOM
                ? new PlacementInfo(new Vec3d(spec.dx() + 0.5, spec.dy(), spec.dz() + 0.5),
                        TrackDirection.NONE, spec.endYawReversed(), null)
                : null;
        RailInfo info = new RailInfo(settings, at, to, SwitchState.NONE, SwitchState.NONE, 0);
        World irWorld = World.get(level);
        BlockPos origin = spec.origin();
        // This only creates the builder; no blocks change until placeBuilder calls build().
        BuilderBase builder = info.getBuilder(irWorld,
                new Vec3i(origin.getX(), origin.getY(), origin.getZ()));
        return placeBuilder(level, spec.kind().name(), origin, settings, builder,
                collectCenterline(builder, spec), clearCorridor);
    }

    /**
     * Build a turnout and its control lever through IR's native switch machinery.
     *
     * @return the built main-line geometry plus the adjusted IR straight-branch endpoint used for graph wiring
     */
    static SwitchPlaceOutcome placeSwitch(ServerLevel level, IRGeometryMapper.IRSwitchSpec spec) {
        // spec.left() maps to IR's RIGHT hand and a right spec maps to LEFT; the same value goes
        // into both the settings and the start placement.
        TrackDirection hand = spec.left() ? TrackDirection.RIGHT : TrackDirection.LEFT;
        RailSettings settings = buildSwitchSettings(spec, hand);
        PlacementInfo at = new PlacementInfo(new Vec3d(0.5, 0, 0.5), hand,
                IRGeometryMapper.yawOf(spec.throughDirection()), null);
        RailInfo info = new RailInfo(settings, at, null, SwitchState.STRAIGHT, SwitchState.NONE, 0);
        World irWorld = World.get(level);
        BlockPos origin = spec.origin();
        Vec3i irOrigin = new Vec3i(origin.getX(), origin.getY(), origin.getZ());
        BuilderBase switchBuilder = info.getBuilder(irWorld, irOrigin);

        // IR may adjust the turnout radius. The built geometry is what must be graphed; this read-only
        // preview exposes the actual straight endpoint without changing the placement radius or side.
        RailInfo footprintInfo = new RailInfo(settings, at, null, SwitchState.STRAIGHT, SwitchState.NONE, 0);
        BuilderBase footprintPreview = footprintInfo.getBuilder(irWorld, irOrigin);
        // The cells come from the preview and are passed in explicitly, so placeBuilder does not
        // collect them again from switchBuilder.
        List<BlockPos> switchCells = collectCells(footprintPreview);
        BlockPos throughEndpoint = adjustedSwitchThroughEndpoint(footprintPreview, spec);

        // A copy of the settings with type TURN gives a builder used only to sample the diverging
        // branch's centerline; it is never built.
        BuilderBase turnGeometry = info.withSettings(b -> b.type = TrackItems.TURN).getBuilder(irWorld, irOrigin);
        // This fallback is used only if the turn builder yields no render samples. The centerline
        // then becomes a flat straight line from the origin to the branch endpoint; for example,
        // origin x=100 and branch endpoint x=108 give dx=8 with dy fixed at 0.
        IRGeometryMapper.IRSegmentSpec turnFallback = new IRGeometryMapper.IRSegmentSpec(
                IRGeometryMapper.Kind.CUSTOM, origin,
                spec.branchEndpoint().getX() - origin.getX(), 0, spec.branchEndpoint().getZ() - origin.getZ(),
                IRGeometryMapper.yawOf(spec.throughDirection()),
                IRGeometryMapper.yawOf(spec.branchDirection().getOpposite()), 0);
        PlaceOutcome outcome = placeBuilder(level, "SWITCH", origin, settings, switchBuilder,
                switchCells, collectCenterline(turnGeometry, turnFallback), true);
        // The lever step looks for IR rail block entities at the placed cells, so it runs only
        // after a successful, verified build.
        if (outcome.status() == PlaceOutcome.Status.SUCCESS) {
            placeSwitchLever(level, spec, settings.gauge, outcome.cells());
        }
        return new SwitchPlaceOutcome(outcome, throughEndpoint);
    }

    private static BlockPos adjustedSwitchThroughEndpoint(BuilderBase preview, IRGeometryMapper.IRSwitchSpec spec) {
        try {
            var field = BuilderSwitch.class.getDeclaredField("straightBuilder");
            field.setAccessible(true);
            BuilderBase straight = (BuilderBase) field.get(preview);
            // The straight builder's length minus one is taken as the distance along the through
            // direction, never below 1. buildSwitchSettings uses radius + 1 as the length, so
            // radius 8 gives length 9 and an endpoint 8 blocks out, unless IR changed the length.
            int physicalRadius = Math.max(1, straight.info.settings.length - 1);
            return spec.origin().relative(spec.throughDirection(), physicalRadius);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("[IR-SWITCH] Could not read adjusted straight endpoint at {}; using nominal {}",
                    spec.origin(), spec.throughEndpoint(), e);
            // Any reflection or cast failure falls back to the spec's own endpoint, so graph
            // wiring still gets a position.
            return spec.throughEndpoint();
        }
    }

    private static void placeSwitchLever(ServerLevel level, IRGeometryMapper.IRSwitchSpec spec,
            Gauge gauge, List<BlockPos> cells) {
        // The search radius scales with the gauge and is at least 1: scale 1.0 gives round(1.1)=1,
        // and scale 2.0 gives round(2.2)=2.
        int redstoneRadius = Math.max(1, (int) Math.round(gauge.scale() * 1.1));
        World irWorld = World.get(level);
        // A cell counts as controllable when its rail tile has a switch parent of type SWITCH, and
        // either the tile's parent is that switch or the tile has a replaced block recorded.
        List<BlockPos> controllableCells = cells.stream().filter(cell -> {
            TileRailBase tile = irWorld.getBlockEntity(
                    new Vec3i(cell.getX(), cell.getY(), cell.getZ()), TileRailBase.class);
            if (tile == null) return false;
            TileRail switchParent = tile.findSwitchParent();
            return switchParent != null && switchParent.info != null
                    && switchParent.info.settings.type == TrackItems.SWITCH
                    && (switchParent.getPos().equals(tile.getParent()) || tile.getReplaced() != null);
        }).toList();
        // Choosing the actual lever and powered-rail pair is left to the mapper; null means no
        // site fits within the radius.
        IRGeometryMapper.SwitchControlSite site =
                IRGeometryMapper.selectSwitchControlSite(spec, controllableCells, cells, redstoneRadius);
        if (site == null) {
            LOGGER.warn("[IR-SWITCH] Could not find a lever site beside turnout at {}", spec.origin());
            return;
        }

        // Non-blocking reads return null when the block cannot be read. Any null below aborts the
        // lever without touching the track already built.
        BlockState railState = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, site.poweredRail());
        BlockState leverExisting = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, site.lever());
        BlockPos pedestalPos = site.lever().below();
        BlockState pedestal = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pedestalPos);
        if (railState == null || !isIrRail(railState) || leverExisting == null || pedestal == null) {
            LOGGER.warn("[IR-SWITCH] Lever site was not ready at {} for turnout {}", site.lever(), spec.origin());
            return;
        }
        // The lever position must not hold IR rail; a lever placed there would remove track that
        // was just built.
        if (isIrRail(leverExisting)) {
            LOGGER.warn("[IR-SWITCH] Refusing to replace rail with lever at {} for turnout {}",
                    site.lever(), spec.origin());
            return;
        }
        // The block under the lever is replaced when it can fall or has no sturdy top face. The
        // fill block falls back to cobblestone in the same way ensureFoundations does.
        if (pedestal.getBlock() instanceof FallingBlock || !pedestal.isFaceSturdy(level, pedestalPos, Direction.UP)) {
            BlockState replacement = SupportConstants.getTerrainFillBaseBlock(level, pedestalPos);
            if (replacement == null || replacement.getBlock() instanceof FallingBlock
                    || !replacement.isFaceSturdy(level, pedestalPos, Direction.UP)) {
                replacement = Blocks.COBBLESTONE.defaultBlockState();
            }
            if (!ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pedestalPos, replacement, true)) {
                LOGGER.warn("[IR-SWITCH] Could not place lever pedestal at {} for turnout {}",
                        pedestalPos, spec.origin());
                return;
            }
        }
        // A floor-mounted lever facing the through direction, placed in the off state.
        BlockState lever = Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, spec.throughDirection())
                .setValue(BlockStateProperties.POWERED, false);
        if (!ChunkSafeBlockAccess.setBlockStateNonBlocking(level, site.lever(), lever, true)) {
            LOGGER.warn("[IR-SWITCH] Could not place control lever at {} for turnout {}",
                    site.lever(), spec.origin());
            return;
        }
        // Both the pedestal and the lever are registered in the station block index, and the
        // network is flagged as changed so the new entries are picked up.
        var protection = RailNetwork.get(level).stationBlockIndex();
        protection.protect(pedestalPos);
        protection.protect(site.lever());
        RailNetwork.get(level).markStationBlocksDirty();
        LOGGER.info("[IR-SWITCH] Placed control lever at {} powering rail cell {} for turnout {}",
                site.lever(), site.poweredRail(), spec.origin());
    }

    private static PlaceOutcome placeBuilder(ServerLevel level, String kind, BlockPos origin,
            RailSettings settings, BuilderBase builder, List<BezierSegmentData> centerline,
            boolean clearCorridor) {
        return placeBuilder(level, kind, origin, settings, builder,
                collectCells(builder), centerline, clearCorridor);
    }

    /**
     * The steps run in a fixed order: load check, corridor clear, foundations, canBuild, build,
     * verification. Each terrain step can end in RETRY before any track exists, so a retry never
     * leaves half-built track. Only a rejected verification removes what was built.
     */
    private static PlaceOutcome placeBuilder(ServerLevel level, String kind, BlockPos origin,
            RailSettings settings, BuilderBase builder, List<BlockPos> cells,
            List<BezierSegmentData> centerline, boolean clearCorridor) {
        // An empty footprint gives a final FAILED rather than RETRY, and nothing is built.
        if (cells.isEmpty()) {
            LOGGER.warn("[IR-TRACK] Builder produced no track cells for {} at {}", kind, origin);
            return PlaceOutcome.failed();
        }
        // Never build into an unloaded chunk; retry once the whole footprint is loaded.
        if (!footprintChunksLoaded(level, cells)) {
            return PlaceOutcome.retry();
        }
        // Clear BEFORE building, unless the caller has already cleared the space itself.
        if (clearCorridor && !clearPlacementCorridor(level, cells, settings.gauge)) {
            return PlaceOutcome.retry();
        }
        // Foundations are laid after the clear. The clear starts at cell height, so it never
        // reaches the blocks directly under the cells.
        if (!ensureFoundations(level, cells, settings)) {
            return PlaceOutcome.retry();
        }

        // canBuild is asked only after the terrain is prepared, so IR judges the cleared and
        // supported ground. The policy text is trimmed and upper-cased, and any unrecognised value
        // acts like FORCE.
        if (!builder.canBuild()) {
            String policy = RailwaysUntoldConfig.getIrOnValidationFail().trim().toUpperCase(java.util.Locale.ROOT);
            switch (policy) {
                case "SKIP":
                    LOGGER.debug("[IR-TRACK] canBuild failed at {} - skipping segment (policy SKIP)", origin);
                    return PlaceOutcome.failed();
                case "RETRY":
                    return PlaceOutcome.retry();
                case "FORCE":
                default:
                    LOGGER.debug("[IR-TRACK] canBuild failed at {} - forcing placement (policy FORCE)", origin);
                    break;
            }
        }

        builder.build();
        // The immutable copy is shared by the immediate check, both delayed checks and the
        // returned outcome.
        List<BlockPos> expectedCells = List.copyOf(cells);
        long verificationId = NEXT_VERIFICATION_ID.incrementAndGet();
        VerificationResult immediate = verifyCells(level, expectedCells);
        logVerification(verificationId, "immediate", kind, origin, immediate);
        if (!immediate.complete()) {
            // An incomplete build is removed through the origin cell with IR's setToAir, and the
            // origin's strike count goes up.
            removeSegment(level, origin);
            int strike = recordRejection(origin);
            LOGGER.error("[IR-VERIFY] Rejecting placement #{} at {} (kind={}): loaded={}/{} railBlocks={}/{} "
                            + "railBlockEntities={}/{} floating={}% (IR threshold {}%)",
                    verificationId, origin, kind,
                    immediate.loadedCells(), immediate.expectedCells(),
                    immediate.railBlocks(), immediate.expectedCells(),
                    immediate.railBlockEntities(), immediate.expectedCells(),
                    String.format(java.util.Locale.ROOT, "%.1f", immediate.floatingFraction() * 100),
                    String.format(java.util.Locale.ROOT, "%.1f", irFloatingThreshold() * 100));
            // A strike count of 2 or more means the origin failed on consecutive attempts with no
            // success in between.
            if (strike > 1) {
                // Repeated rejections at the same origin point at a loop on unsupported terrain,
                // so they are logged as their own signal.
                LOGGER.error("[IR-VERIFY] Placement at {} has now been rejected {} times in a row; the head is "
                                + "likely looping on terrain this backend cannot support. problems={}",
                        origin, strike, immediate.problems());
            }
            return PlaceOutcome.failed();
        }
        // A success resets the count, so strikes only measure rejections in a row.
        clearRejections(origin);
        // The delayed checks at 1 and 10 ticks only log their findings; the SUCCESS returned here
        // is not changed by them.
        scheduleVerification(level, expectedCells, kind, origin, verificationId, 1);
        scheduleVerification(level, expectedCells, kind, origin, verificationId, 10);
        return new PlaceOutcome(PlaceOutcome.Status.SUCCESS, expectedCells, centerline);
    }

    /**
     * merge returns the updated count: a first rejection yields 1 and the next yields 2. When the
     * map overflows, every origin's count is lost, not just the oldest.
     */
    private static synchronized int recordRejection(BlockPos origin) {
        // Bounded so the map cannot grow without limit.
        if (REJECTIONS_BY_ORIGIN.size() > MAX_TRACKED_REJECTION_ORIGINS) {
            REJECTIONS_BY_ORIGIN.clear();
        }
        return REJECTIONS_BY_ORIGIN.merge(origin, 1, Integer::sum);
    }

    private static synchronized void clearRejections(BlockPos origin) {
        REJECTIONS_BY_ORIGIN.remove(origin);
    }

    /**
     * Removes the IR track piece at the given cell through IR's {@code setToAir}.
     */
    static void removeSegment(ServerLevel level, BlockPos origin) {
        // Only the block at the origin is passed to IR; removing the rest of the piece is left to
        // IR's setToAir.
        World.get(level).setToAir(new Vec3i(origin.getX(), origin.getY(), origin.getZ()));
    }

    /**
     * A STRAIGHT segment uses the spec's length as given. A CUSTOM segment rounds its chord length
     * up with a floor of 1: a chord of 7.2 gives 8 and a chord of 0.3 gives 1. Smoothing is turned
     * on at both ends only for graded segments.
     */
    private static RailSettings buildSettings(IRGeometryMapper.IRSegmentSpec spec) {
        ItemStack blank = new ItemStack(IRItems.ITEM_TRACK_BLUEPRINT, 1);
        return RailSettings.from(blank).with(b -> {
            boolean straight = spec.kind() == IRGeometryMapper.Kind.STRAIGHT;
            b.type = straight ? TrackItems.STRAIGHT : TrackItems.CUSTOM;
            b.gauge = Gauge.from(RailwaysUntoldConfig.getIrGauge());
            b.track = RailwaysUntoldConfig.getIrTrackType();
            b.length = straight ? spec.length() : Math.max(1, (int) Math.ceil(spec.chordLength()));
            b.posType = TrackPositionType.FIXED;
            b.smoothing = spec.hasGrade() ? TrackSmoothing.BOTH : TrackSmoothing.NEITHER;
            b.direction = TrackDirection.NONE;
            b.curvosity = (float) RailwaysUntoldConfig.getIrCurvosity();
            b.railBed = resolveBlockStack(RailwaysUntoldConfig.getIrRailBed(), DEFAULT_RAIL_BED, "rail bed");
            b.railBedFill = resolveBlockStack(RailwaysUntoldConfig.getIrRailBedFill(), DEFAULT_RAIL_BED_FILL, "rail bed fill");
            b.isPreview = false;
            b.isGradeCrossing = false;
        });
    }

    /**
     * The switch length is radius + 1 (radius 8 gives 9) with a fixed 90-degree setting, and the
     * hand decides which side the branch goes to.
     */
    private static RailSettings buildSwitchSettings(IRGeometryMapper.IRSwitchSpec spec, TrackDirection hand) {
        ItemStack blank = new ItemStack(IRItems.ITEM_TRACK_BLUEPRINT, 1);
        return RailSettings.from(blank).with(b -> {
            b.type = TrackItems.SWITCH;
            b.gauge = Gauge.from(RailwaysUntoldConfig.getIrGauge());
            b.track = RailwaysUntoldConfig.getIrTrackType();
            b.length = spec.radius() + 1;
            b.degrees = 90.0f;
            b.posType = TrackPositionType.FIXED;
            b.smoothing = TrackSmoothing.NEITHER;
            b.direction = hand;
            b.curvosity = (float) RailwaysUntoldConfig.getIrCurvosity();
            b.railBed = resolveBlockStack(RailwaysUntoldConfig.getIrRailBed(), DEFAULT_RAIL_BED, "rail bed");
            b.railBedFill = resolveBlockStack(RailwaysUntoldConfig.getIrRailBedFill(), DEFAULT_RAIL_BED_FILL, "rail bed fill");
            b.isPreview = false;
            b.isGradeCrossing = false;
        });
    }

    /**
     * "none" in any case gives an empty stack, which turns the bed or fill off; ensureFoundations
     * checks for that empty fill. A null or blank value means the default id. An id that does not
     * resolve to an item, or that fails to parse, also falls back to the default.
     */
    private static ItemStack resolveBlockStack(String configuredId, String defaultId, String purpose) {
        if (configuredId != null && configuredId.trim().equalsIgnoreCase("none")) {
            return ItemStack.EMPTY;
        }
        String blockId = (configuredId == null || configuredId.isBlank())
                ? defaultId : configuredId.trim();
        try {
            ResourceLocation id = ResourceLocation.parse(blockId.trim());
            var item = BuiltInRegistries.ITEM.get(id);
            if (item == null || item == net.minecraft.world.item.Items.AIR) {
                LOGGER.warn("[IR-TRACK] Unknown {} item id '{}'; using {}", purpose, blockId, defaultId);
                return resolveDefaultBlockStack(defaultId);
            }
            // Wraps the vanilla stack in the IR-side ItemStack type that RailSettings expects.
            return new ItemStack(new net.minecraft.world.item.ItemStack(item));
        } catch (RuntimeException e) {
            LOGGER.warn("[IR-TRACK] Invalid {} item id '{}': {}; using {}",
                    purpose, blockId, e.getMessage(), defaultId);
            return resolveDefaultBlockStack(defaultId);
        }
    }

    /**
     * Never throws: a default id that fails to parse or resolve gives an empty stack.
     */
    private static ItemStack resolveDefaultBlockStack(String blockId) {
        try {
            ResourceLocation id = ResourceLocation.parse(blockId);
            var item = BuiltInRegistries.ITEM.get(id);
            return item == null || item == net.minecraft.world.item.Items.AIR
                    ? ItemStack.EMPTY
                    : new ItemStack(new net.minecraft.world.item.ItemStack(item));
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /** Gathers block-cell positions from a builder, without building anything. */
    private static List<BlockPos> collectCells(BuilderBase builder) {
        // Collected in builder order, then passed through a LinkedHashSet to drop duplicates while
        // keeping first-seen order; for example, cells A, B, A become A, B.
        List<BlockPos> cells = new ArrayList<>();
        collectCells(builder, cells);
        return List.copyOf(new LinkedHashSet<>(cells));
    }

    private static void collectCells(BuilderBase builder, List<BlockPos> cells) {
        // A cubic curve with sub-builders is walked down to its leaf builders. If getSubBuilders
        // returns null, the curve's own render tracks are read instead.
        if (builder instanceof BuilderCubicCurve cubic && cubic.getSubBuilders() != null) {
            for (BuilderBase sub : cubic.getSubBuilders()) {
                collectCells(sub, cells);
            }
            return;
        }
        for (TrackBase track : builder.getTracksForRender()) {
            Vec3i pos = track.getPos();
            cells.add(new BlockPos(pos.x, pos.y, pos.z));
        }
    }

    /**
     * Points are taken relative to the top builder's position, which matches the spec's dx/dy/dz
     * frame used by the fallback line.
     */
    private static List<BezierSegmentData> collectCenterline(BuilderBase builder,
            IRGeometryMapper.IRSegmentSpec spec) {
        List<Vec3> points = new ArrayList<>();
        collectCenterline(builder, builder.pos, points);
        if (points.isEmpty()) {
            // With no render samples, the centerline becomes a single straight line from the
            // origin to the spec's end offset.
            points.add(Vec3.ZERO);
            points.add(new Vec3(spec.dx(), spec.dy(), spec.dz()));
        }
        return IRTrackBackend.centerlineSegments(points);
    }

    private static void collectCenterline(BuilderBase builder, Vec3i root, List<Vec3> points) {
        if (builder instanceof BuilderCubicCurve cubic && cubic.getSubBuilders() != null) {
            for (BuilderBase sub : cubic.getSubBuilders()) {
                collectCenterline(sub, root, points);
            }
            return;
        }
        // Sub-builder samples are relative to that sub-builder, so its offset from the root is
        // added; for example, a sub-builder at x=105 under a root at x=100 shifts its points by
        // +5.
        Vec3 offset = new Vec3(builder.pos.x - root.x, builder.pos.y - root.y, builder.pos.z - root.z);
        for (cam72cam.immersiverailroading.track.VecYPR sample : builder.getRenderData()) {
            Vec3 point = new Vec3(sample.x, sample.y, sample.z).add(offset);
            // A point is dropped when its squared distance to the previous point is 1e-6 or less
            // (0.001 blocks), which removes the repeated point where consecutive sub-builders
            // join.
            if (points.isEmpty() || points.get(points.size() - 1).distanceToSqr(point) > 1e-6) {
                points.add(point);
            }
        }
    }

    /**
     * Makes sure the block below every track cell can support it, either by placing a sturdy
     * foundation or by clearing it so IR's rail bed fill takes its place, as
     * {@link IRFoundationPolicy} decides. Returns {@code false} when a block could not be read or set.
     */
    private static boolean ensureFoundations(ServerLevel level, List<BlockPos> cells,
            RailSettings settings) {
        // With no rail bed fill configured, the policy cannot rely on IR filling cleared blocks.
        boolean fillAvailable = !settings.railBedFill.isEmpty();
        LinkedHashSet<BlockPos> foundations = new LinkedHashSet<>();
        // The set collapses repeated positions, so each foundation block is read and set only
        // once.
        for (BlockPos cell : cells) foundations.add(cell.below());
        for (BlockPos foundation : foundations) {
            BlockState existing = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, foundation);
            // An unreadable block means the chunk is not available, and the caller turns this
            // false into RETRY.
            if (existing == null) return false;
            IRFoundationPolicy.Action action = IRFoundationPolicy.decide(
                    isIrRail(existing), existing.isFaceSturdy(level, foundation, Direction.UP),
                    existing.getBlock() instanceof FallingBlock, existing.canBeReplaced(), fillAvailable);
            switch (action) {
                case EXPOSE_FOR_FILL -> {
                    // Clear the block so IR's rail bed fill supplies the support. A failed clear
                    // retries rather than building on it.
                    if (!ChunkSafeBlockAccess.setBlockStateNonBlocking(level, foundation,
                            Blocks.AIR.defaultBlockState(), true)) {
                        return false;
                    }
                }
                case PLACE_FOUNDATION -> {
                    // A terrain-matching base is preferred. Cobblestone is used when none comes
                    // back, or when the one that comes back can fall or has no sturdy top face.
                    BlockState replacement = SupportConstants.getTerrainFillBaseBlock(level, foundation);
                    if (replacement == null
                            || replacement.getBlock() instanceof FallingBlock
                            || !replacement.isFaceSturdy(level, foundation, Direction.UP)) {
                        replacement = Blocks.COBBLESTONE.defaultBlockState();
                    }
                    if (!ChunkSafeBlockAccess.setBlockStateNonBlocking(level, foundation, replacement, true)) {
                        return false;
                    }
                }
                default -> {
                    // Existing support is kept as it is.
                }
            }
        }
        return true;
    }

    /**
     * Clears non-rail blocks from the rail cells and a one-block halo around them, up to a height
     * scaled by the gauge, so that nothing is left in or above the built track. Returns {@code false}
     * when a block could not be read or cleared.
     */
    private static boolean clearPlacementCorridor(ServerLevel level, List<BlockPos> cells, Gauge gauge) {
        // The cleared height is 6 blocks times the gauge scale, rounded up and at least 1. At
        // scale 1.0 that clears dy 0 to 5 above each column's cell level.
        int clearHeight = Math.max(1, (int) Math.ceil(6.0 * gauge.scale()));
        LinkedHashSet<BlockPos> corridorColumns = new LinkedHashSet<>();
        for (BlockPos cell : cells) {
            // A one-block horizontal halo around each cell.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    corridorColumns.add(cell.offset(dx, 0, dz));
                }
            }
        }
        // Each column is cleared from the cell's own height upward, so the cell being built into
        // is cleared as well.
        for (BlockPos cell : corridorColumns) {
            for (int dy = 0; dy < clearHeight; dy++) {
                BlockPos pos = cell.above(dy);
                BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
                if (state == null) {
                    return false; // chunk went unloaded mid-plan; retry rather than build through it
                }
                if (state.isAir() || isIrRail(state)) {
                    // Existing IR rail is not treated as an obstruction.
                    continue;
                }
                // A block with IR rail directly above it is left in place, so the support under
                // existing track in the halo stays.
                BlockState above = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos.above());
                if (above == null) return false;
                if (isIrRail(above)) continue; // keep blocks that carry IR rail
                // A write that cannot be made aborts the whole clear; blocks cleared earlier in
                // this pass stay air.
                if (!ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pos, Blocks.AIR.defaultBlockState(), true)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Any block whose namespace is IR's and whose path contains "rail" counts as rail; verifyCells
     * uses the same test inline.
     */
    private static boolean isIrRail(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return IR_MOD_ID.equals(id.getNamespace()) && id.getPath().contains("rail");
    }

    /** True when every chunk the build will touch (block cells plus a one-block margin) is loaded. */
    private static boolean footprintChunksLoaded(ServerLevel level, List<BlockPos> cells) {
        // placeBuilder rejects empty cell lists before this runs, so the bounds are always set
        // from at least one cell.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos cell : cells) {
            minX = Math.min(minX, cell.getX());
            minY = Math.min(minY, cell.getY());
            minZ = Math.min(minZ, cell.getZ());
            maxX = Math.max(maxX, cell.getX());
            maxY = Math.max(maxY, cell.getY());
            maxZ = Math.max(maxZ, cell.getZ());
        }
        // One block of margin beyond the reported cell bounds.
        return ChunkVerificationUtil.areBoundingBoxChunksLoaded(level,
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ), 1);
    }

    private static void scheduleVerification(ServerLevel level, List<BlockPos> cells, String kind,
            BlockPos origin, long verificationId, int delayTicks) {
        // The check runs on a later server tick. It first confirms that the server still maps this
        // dimension to the same level instance, because the cells belong to that level.
        ServerTickHandler.scheduleCriticalDelayed(() -> {
            if (level.getServer().getLevel(level.dimension()) != level) {
                LOGGER.info("[IR-VERIFY] SKIP placement #{} phase=tick+{}: level is no longer active",
                        verificationId, delayTicks);
                return;
            }
            VerificationResult result = verifyCells(level, cells);
            if (result.complete()) {
                logVerification(verificationId, "tick+" + delayTicks, kind, origin, result);
            } else if (result.loadedCells() != result.expectedCells()) {
                // Cells unloaded since placement make the check inconclusive; log it without an error.
                logVerification(verificationId, "tick+" + delayTicks, kind, origin, result);
            } else {
                // Every cell is loaded yet the build is incomplete, so the track passed the
                // immediate check and was later changed or removed.
                LOGGER.error("[IR-VERIFY] FAIL placement #{} phase=tick+{} kind={} origin={} expected={} "
                                + "loaded={} railBlocks={} railBlockEntities={} supported={} samples={} "
                                + "- IR removed the track after logical confirmation",
                        verificationId, delayTicks, kind, origin, result.expectedCells(),
                        result.loadedCells(), result.railBlocks(), result.railBlockEntities(),
                        result.supportedCells(), result.problems());
            }
        }, delayTicks);
    }

    /**
     * Unloaded cells are noted and skipped, and they count neither as loaded nor as supported.
     * Each loaded cell is checked for an IR rail block, a sturdy or rail block below, and an IR
     * rail block entity.
     */
    private static VerificationResult verifyCells(ServerLevel level, List<BlockPos> cells) {
        int loaded = 0;
        int railBlocks = 0;
        int railBlockEntities = 0;
        int supportedCells = 0;
        List<String> problems = new ArrayList<>();
        World irWorld = World.get(level);
        for (BlockPos cell : cells) {
            if (!level.hasChunkAt(cell)) {
                addProblem(problems, cell + " chunk=<unloaded>");
                continue;
            }
            loaded++;
            BlockState state = level.getBlockState(cell);
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // Same test as isIrRail, done inline because the id is reused in the problem text
            // below.
            boolean isRail = IR_MOD_ID.equals(blockId.getNamespace())
                    && blockId.getPath().contains("rail");
            if (isRail) railBlocks++;

            BlockPos foundationPos = cell.below();
            BlockState foundation = level.getBlockState(foundationPos);
            boolean supported = isIrRail(foundation)
                    || foundation.isFaceSturdy(level, foundationPos, Direction.UP);
            if (supported) {
                supportedCells++;
            } else {
                addProblem(problems, cell + " UNSUPPORTED foundation="
                        + BuiltInRegistries.BLOCK.getKey(foundation.getBlock()));
            }
            TileRailBase irBlockEntity = null;
            if (isRail) {
                irBlockEntity = irWorld.getBlockEntity(
                        new Vec3i(cell.getX(), cell.getY(), cell.getZ()), TileRailBase.class);
                if (irBlockEntity != null) railBlockEntities++;
            }
            // A cell with both an IR rail block and an IR block entity needs no detailed entry. It
            // may still have added an UNSUPPORTED line above, so one cell can produce two entries.
            if (isRail && irBlockEntity != null) continue;

            var nativeBlockEntity = level.getBlockEntity(cell);
            String nativeType = nativeBlockEntity == null ? "<none>"
                    : nativeBlockEntity.getClass().getName();
            String irType = irBlockEntity == null ? "<none>"
                    : irBlockEntity.getClass().getName();
            ResourceLocation foundationId = BuiltInRegistries.BLOCK.getKey(foundation.getBlock());
            addProblem(problems, cell + " block=" + blockId
                    + " nativeBE=" + nativeType + " irBE=" + irType
                    + " foundation=" + foundationId + " supported=" + supported);
        }
        return new VerificationResult(cells.size(), loaded, railBlocks, railBlockEntities,
                supportedCells, List.copyOf(problems));
    }

    private static void addProblem(List<String> problems, String problem) {
        // Entries past the cap are dropped without notice; callers read the exact figures from the
        // counts, not from this list.
        if (problems.size() < MAX_PROBLEM_SAMPLES) problems.add(problem);
    }

    private static void logVerification(long verificationId, String phase, String kind,
            BlockPos origin, VerificationResult result) {
        if (result.complete()) {
            LOGGER.info("[IR-VERIFY] PASS placement #{} phase={} kind={} origin={} cells={}",
                    verificationId, phase, kind, origin, result.expectedCells());
            return;
        }
        // FAIL when every cell was loaded, INCONCLUSIVE when some were not.
        String status = result.loadedCells() == result.expectedCells() ? "FAIL" : "INCONCLUSIVE";
        LOGGER.warn("[IR-VERIFY] {} placement #{} phase={} kind={} origin={} expected={} loaded={} "
                        + "railBlocks={} railBlockEntities={} supported={} samples={}",
                status, verificationId, phase, kind, origin, result.expectedCells(),
                result.loadedCells(), result.railBlocks(), result.railBlockEntities(),
                result.supportedCells(), result.problems());
    }

    private record VerificationResult(int expectedCells, int loadedCells, int railBlocks,
            int railBlockEntities, int supportedCells, List<String> problems) {
        /**
         * For example, 20 expected and 19 supported gives 0.05. An empty list gives 0 rather than
         * dividing by zero.
         */
        double floatingFraction() {
            return expectedCells <= 0 ? 0 : (double) (expectedCells - supportedCells) / expectedCells;
        }
        /**
         * Every count must equal the expected total. Unloaded cells also count against support, so
         * they raise the floating fraction. A fraction exactly equal to the threshold passes.
         */
        boolean complete() {
            return loadedCells == expectedCells
                    && railBlocks == expectedCells && railBlockEntities == expectedCells
                    && floatingFraction() <= irFloatingThreshold();
        }
    }

    /**
     * The fraction of unsupported cells IR tolerates: everything when IR does not require solid
     * blocks, IR's configured percentage otherwise, and a default when IR's config cannot be read.
     */
    private static double irFloatingThreshold() {
        // IR's config is read on every call, so a change to it takes effect on the next check.
        // Returning 1.0 lets any fraction of unsupported cells pass. A LinkageError is caught as
        // well, so a missing or changed IR config class falls back to the default.
        try {
            if (!cam72cam.immersiverailroading.Config.ConfigDamage.requireSolidBlocks) {
                return 1.0;
            }
            return cam72cam.immersiverailroading.Config.ConfigBalance.trackFloatingPercent;
        } catch (RuntimeException | LinkageError ignored) {
            return DEFAULT_IR_FLOATING_PERCENT;
        }
    }
}
