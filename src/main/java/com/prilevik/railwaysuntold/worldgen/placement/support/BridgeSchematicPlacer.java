/*
 * Builds bridge decks, railings, piers and ground pillars under a list of sampled track points.
 * placeAlong picks one biome style, wraps the points in a Pass and feeds them to a
 * SupportRunEngine, which calls back into the Pass: first to classify points by their clearance
 * above ground, then to build each decked or ground run. Every block write goes through
 * Pass.place, which records protected positions and blocks that need their shapes updated.
 * Pass.finish then fixes those shapes, updates pillar connections and marks the station index
 * dirty. Loaded schematics live in a static cache shared by all levels.
 */
package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.block.BlockTypeUtil;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.spatial.RotationHelper;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.network.RailNetwork;
import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.prilevik.railwaysuntold.worldgen.village.StationBlockProtection;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Builds bridges under a run of track points: splits the run into decked and ground stretches
 * ({@link SupportRunEngine}), stamps the deck cross-section and railings
 * ({@link RailingStamper}) row by row, hangs piers from the recorded pier sites down to the
 * ground, and puts ground pillars ({@link GroundSupportStrategy}) under the rest.
 * Schematics are loaded from the server's data (falling back to the mod's own resources) and cached.
 */
public final class BridgeSchematicPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Height above ground beyond which (or over water) track is carried by a deck. */
    static final int BRIDGE_MIN_CLEARANCE = 6;

    /** Depth at which a gap forces a deck even for a short run. */
    static final int DEEP_GAP_DEPTH = 20;

    /** How far down the ground is searched. */
    static final int MAX_GROUND_SCAN = 96;

    /**
     * Misses are cached as Optional.empty(), so a missing or unreadable id is read and warned
     * about only once. Entries are keyed by id alone, so the first level to read an id decides
     * what every later call gets.
     */
    private static final Map<ResourceLocation, Optional<NbtSchematicLoader.LoadedSchematic>> CACHE =
            new ConcurrentHashMap<>();

    private BridgeSchematicPlacer() {
    }

    /** One sample of the carried track: its centre, travel tangent and (for sloped curves) segment normal. */
    public record TrackPoint(Vec3 pos, Vec3 tangent, @Nullable Vec3 normal) {
        /**
         * Floors each coordinate; for example (3.7, 64.2, -0.5) becomes (3, 64, -1).
         */
        BlockPos blockPos() {
            return BlockPos.containing(pos);
        }
    }

    /** Per-line state kept between passes: the deck row index and the ground pillar cadence. */
    public static final class LineState {
        /**
         * Handed to the RailingStamper in each Pass, so railing patterns keep counting across the
         * line's passes.
         */
        final BridgePillarSpacingCounter deckRows = new BridgePillarSpacingCounter();
        final GroundSupportStrategy.SupportCounter pillars = new GroundSupportStrategy.SupportCounter();
    }

    // ------------------------------------------------------------------ loading

    /** Loads a schematic, warning once when it is missing or malformed. */
    @Nullable
    static NbtSchematicLoader.LoadedSchematic loadSchematic(ServerLevel level, ResourceLocation id, String description) {
        // The warning sits inside the mapping function, so it runs only when the id is first read
        // and not on later cached misses.
        return CACHE.computeIfAbsent(id, key -> {
            NbtSchematicLoader.LoadedSchematic loaded = read(level, key);
            if (loaded == null) {
                LOGGER.warn("[BRIDGE] Could not load {} schematic {}", description, key);
            }
            return Optional.ofNullable(loaded);
        }).orElse(null);
    }

    /** Loads an optional schematic without warning when it is absent. */
    @Nullable
    static NbtSchematicLoader.LoadedSchematic loadSchematicQuiet(ServerLevel level, ResourceLocation id) {
        // Shares the cache with loadSchematic. If this method records a miss first, a later
        // loadSchematic for the same id returns null without logging a warning.
        return CACHE.computeIfAbsent(id, key -> Optional.ofNullable(read(level, key))).orElse(null);
    }

    @Nullable
    private static NbtSchematicLoader.LoadedSchematic read(ServerLevel level, ResourceLocation id) {
        try {
            // The server's resource manager (data packs included) is tried first. With no server,
            // the code goes straight to the classpath.
            Optional<Resource> resource = level.getServer() == null ? Optional.empty()
                    : level.getServer().getResourceManager().getResource(id);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open()) {
                    return NbtSchematicLoader.parseStructureTemplateNbt(NbtIo.readCompressed(in), id.toString());
                }
            }
            // The classpath path is "/data/<namespace>/<path>" with the id's path used as is, so
            // the id must already carry its folder and file extension.
            try (InputStream in = BridgeSchematicPlacer.class.getResourceAsStream(
                    "/data/" + id.getNamespace() + "/" + id.getPath())) {
                if (in == null) return null;
                CompoundTag tag = NbtIo.readCompressed(in);
                return NbtSchematicLoader.parseStructureTemplateNbt(tag, id.toString());
            }
        } catch (IOException e) {
            LOGGER.warn("[BRIDGE] Failed to read schematic {}: {}", id, e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------ the pass

    /**
     * Places bridge decks, railings, piers and ground pillars under {@code points}.
     *
     * @param profile decides how runs are committed ({@link SupportRunEngine.Profile#STRAIGHT} or BEZIER)
     * @param line    state carried over from the previous passes of the same line
     * @return true when any deck was placed
     */
    public static boolean placeAlong(ServerLevel level, List<TrackPoint> points, SupportRunEngine.Profile profile,
                                     LineState line) {
        // An empty list returns before any style lookup, block write or counter update.
        if (points.isEmpty()) return false;
        // The style is sampled once at the middle point (index 3 of 7 points), and the whole pass
        // uses it.
        BridgeStyle style = resolveStyle(level, points.get(points.size() / 2).blockPos());
        Pass pass = new Pass(level, style, points, line);
        SupportRunEngine<TrackPoint> engine = new SupportRunEngine<>(profile, pass);
        for (TrackPoint point : points) {
            engine.accept(point);
        }
        // The engine must flush its pending run before pass.finish, so that the shape and
        // connection updates see every placed block.
        engine.finish();
        pass.finish();
        return engine.usedBridge();
    }

    /**
     * Any runtime failure in the biome lookup falls back to BridgeStyle.FALLBACK instead of
     * aborting the pass.
     */
    private static BridgeStyle resolveStyle(ServerLevel level, BlockPos pos) {
        try {
            return BridgeStyle.resolve(level, pos);
        } catch (RuntimeException e) {
            LOGGER.warn("[BRIDGE] Biome bridge style unavailable at {} ({}), using the built-in bridge", pos, e.toString());
            return BridgeStyle.FALLBACK;
        }
    }

    /** Height of the track above the ground below it; {@code MAX_GROUND_SCAN} when no ground is found. */
    static int clearance(ServerLevel level, BlockPos trackPos, boolean[] overLiquid) {
        // The scan starts one block below the track. It skips track and support blocks, and air,
        // replaceable and vegetation blocks, and flags liquid. It returns the depth of the first
        // other block; for example, track at y=70 and stone at y=62 gives 8. Reaching the build
        // floor also returns MAX_GROUND_SCAN.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(trackPos.getX(), trackPos.getY(), trackPos.getZ());
        int minY = level.getMinBuildHeight();
        for (int depth = 1; depth <= MAX_GROUND_SCAN && trackPos.getY() - depth >= minY; depth++) {
            cursor.setY(trackPos.getY() - depth);
            BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, cursor);
            // An unloaded chunk returns 0, so the point counts as grounded and never as a bridge
            // or a deep gap.
            if (state == null) return 0;
            if (TrackBackends.isTrackBlock(state) || TrackBackends.isSupportBlock(state)) continue;
            // A block that is air-or-liquid but not air is liquid. The scan flags it and keeps
            // looking for solid ground beneath.
            if (BlockTypeUtil.isAirOrLiquid(state) && !state.isAir()) {
                overLiquid[0] = true;
                continue;
            }
            if (state.isAir() || state.canBeReplaced() || BlockTypeUtil.isVegetation(state)) continue;
            return depth;
        }
        return MAX_GROUND_SCAN;
    }

    /** The run sink: classifies points, stamps decks for bridge runs and pillars elsewhere. */
    private static final class Pass implements SupportRunEngine.Sink<TrackPoint> {
        private final ServerLevel level;
        private final BridgeStyle style;
        private final LineState line;
        private final ConnectionFinalizer connections = new ConnectionFinalizer();
        private final RailingStamper railings = new RailingStamper(connections);
        private final BridgeExclusions exclusions;
        private final StationBlockProtection protection;
        private final boolean groundPillars;
        private boolean protectedAny;

        /**
         * Every track block of this pass goes into the footprint. place never writes there, so
         * decks and piers cannot overwrite the track's own cells.
         */
        Pass(ServerLevel level, BridgeStyle style, List<TrackPoint> points, LineState line) {
            this.level = level;
            this.style = style;
            this.line = line;
            LongSet footprint = new LongOpenHashSet();
            for (TrackPoint p : points) {
                footprint.add(p.blockPos().asLong());
            }
            this.exclusions = new BridgeExclusions(level, footprint);
            this.protection = RailNetwork.get(level).stationBlockIndex();
            this.railings.setCounter(line.deckRows);
            // Girder pillars are Create blocks; other backends build their own foundations.
            this.groundPillars = "create".equals(TrackBackends.active().id());
        }

        @Override
        public boolean isBridge(TrackPoint point) {
            // A one-element array carries the liquid flag out of clearance.
            boolean[] liquid = {false};
            int depth = clearance(level, point.blockPos(), liquid);
            // Depth 6 stays grounded and 7 is a bridge. Any liquid crossed on the way down makes a
            // bridge whatever the depth.
            return liquid[0] || depth > BRIDGE_MIN_CLEARANCE;
        }

        @Override
        public boolean isDeepGap(TrackPoint point) {
            // The liquid flag is ignored here; only a depth of 20 or more counts.
            return clearance(level, point.blockPos(), new boolean[1]) >= DEEP_GAP_DEPTH;
        }

        @Override
        public void placeDeckingRun(List<TrackPoint> points) {
            // Without a decking schematic, the whole run is handled as ground points, so it gets
            // pillars instead of a deck.
            NbtSchematicLoader.LoadedSchematic deck = loadSchematic(level, style.deckingNbtId(), "bridge decking");
            if (deck == null) {
                points.forEach(this::placeGroundPoint);
                return;
            }
            for (TrackPoint point : points) {
                placeDeckRow(deck, point);
            }
            // Piers come after all rows of the run, because stampRow collects the pier sites while
            // rows are stamped.
            NbtSchematicLoader.LoadedSchematic pier = loadSchematic(level, style.pierNbtId(), "bridge pillar");
            if (pier != null) {
                for (DeckResult.PierSite site : railings.pierSites()) {
                    placePier(pier, deck, site);
                }
            }
            // Sites are cleared even when no pier schematic loaded, so they never carry over into
            // the next decked run.
            railings.pierSites().clear();
        }

        @Override
        public void placeGroundRun(List<TrackPoint> points) {
            points.forEach(this::placeGroundPoint);
        }

        @Override
        public void placeGroundGap(List<TrackPoint> gapPoints) {
            gapPoints.forEach(this::placeGroundPoint);
        }

        @Override
        public void placeGroundPoint(TrackPoint point) {
            // Only the Create backend gets ground pillars; for other backends ground runs place
            // nothing here.
            if (!groundPillars) return;
            // The cadence counter lives in LineState, so pillar spacing continues across passes of
            // the same line.
            if (!line.pillars.checkAndUpdate(level, point.pos(), point.tangent())) return;
            // The sloped variant needs both a segment normal and a tangent whose vertical part
            // exceeds 1e-3.
            if (point.normal() != null && Math.abs(point.tangent().y) > 1e-3) {
                GroundSupportStrategy.placeSlopedSupports(level, point.pos(), point.normal(), point.tangent());
            } else {
                GroundSupportStrategy.placeSupports(level, point.pos(), point.tangent());
            }
        }

        /** Stamps the deck cross-section across the track at one point, then its railings. */
        private void placeDeckRow(NbtSchematicLoader.LoadedSchematic deck, TrackPoint point) {
            BlockPos track = point.blockPos();
            // The deck's top layer sits one block below the track block.
            int deckingY = track.getY() - 1;
            Vec3 perp = BridgeGeometry.perpendicular(point.tangent());
            // The half width is floored; 2.5 gives 2, so k runs from -2 to 2 and yields 5 columns.
            int half = (int) Math.floor(style.deckHalfWidth());
            List<int[]> columns = new ArrayList<>(2 * half + 1);
            for (int k = -half; k <= half; k++) {
                columns.add(new int[] {
                        (int) Math.floor(point.pos().x + perp.x * k),
                        (int) Math.floor(point.pos().z + perp.z * k)});
            }
            // Blocks are rotated to the tangent's nearest horizontal direction, which is treated
            // as the schematic's east.
            Rotation rotation = BridgeGeometry.rotationFromEast(
                    Direction.getNearest(point.tangent().x, 0.0, point.tangent().z));
            int width = deck.getWidth();
            int height = deck.getHeight();
            for (int i = 0; i < columns.size(); i++) {
                // Spreads the column indices evenly over the schematic's width, reading only its
                // z=0 slice. With width 7 and 5 columns, i=0..4 maps to 0, 2, 3, 5, 6
                // (Math.round(1.5)=2, Math.round(4.5)=5).
                int col = columns.size() == 1 ? 0 : (int) Math.round((double) i * (width - 1) / (columns.size() - 1));
                int[] column = columns.get(i);
                // Columns that fall on a branch's side at decking height are skipped entirely.
                if (exclusions.onBranchSide(BlockPos.asLong(column[0], deckingY, column[1]))) continue;
                for (int y = 0; y < height; y++) {
                    BlockState state = deck.getBlock(col, y, 0);
                    if (state.isAir()) continue;
                    // The schematic is bottom-aligned so that its top layer lands at deckingY;
                    // with height 3, y=0 goes to deckingY-2.
                    place(new BlockPos(column[0], deckingY - (height - 1) + y, column[1]), state, rotation);
                }
            }
            railings.stampRow(level, style, exclusions, columns, deckingY, track.getX(), track.getZ(), perp, protection);
            // Any stamped row sets this flag, which makes finish mark the station blocks dirty.
            protectedAny = true;
        }

        /** Hangs a pier below the deck at {@code site}, repeating the pier pattern down to the ground. */
        private void placePier(NbtSchematicLoader.LoadedSchematic pier, NbtSchematicLoader.LoadedSchematic deck,
                               DeckResult.PierSite site) {
            Direction along = Direction.getNearest(site.tangent().x, 0.0, site.tangent().z);
            // A vertical nearest direction is replaced with EAST, so across is always horizontal.
            if (along.getAxis().isVertical()) along = Direction.EAST;
            Direction across = along.getClockWise();
            Rotation rotation = BridgeGeometry.rotationFromEast(along);
            BlockPos center = BlockPos.containing(site.pos());
            int deckingY = center.getY() - 1;
            // With decking at 69, a deck 3 high and pillarDeckRow 1, the pier starts at y=67.
            int topY = deckingY - deck.getHeight() + style.pillarDeckRow();
            int height = pier.getHeight();
            for (int x = 0; x < pier.getWidth(); x++) {
                for (int z = 0; z < pier.getLength(); z++) {
                    // The pier is centred on the site. Width 3 gives offsets -1..1; an even width
                    // 4 gives -2..1.
                    BlockPos column = center.relative(along, x - pier.getWidth() / 2)
                            .relative(across, z - pier.getLength() / 2);
                    // Each column goes down at most MAX_GROUND_SCAN rows and stays above the
                    // minimum build height.
                    for (int y = topY, row = 0; y > level.getMinBuildHeight() && row < MAX_GROUND_SCAN; y--, row++) {
                        BlockPos pos = new BlockPos(column.getX(), y, column.getZ());
                        BlockState existing = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
                        if (existing == null) break;
                        // Row 0 is never treated as ground, so the top row is always attempted.
                        // Lower rows stop at the first solid, non-replaceable, non-vegetation
                        // block.
                        if (row > 0 && !BlockTypeUtil.isAirOrLiquid(existing) && !existing.canBeReplaced()
                                && !BlockTypeUtil.isVegetation(existing)) {
                            break; // reached the ground
                        }
                        // The pattern repeats from the schematic's top layer downward. With height
                        // 4, rows 0..3 read layers 3, 2, 1, 0, and row 4 reads layer 3 again.
                        BlockState state = pier.getBlock(x, height - 1 - Math.floorMod(row, height), z);
                        if (!state.isAir()) place(pos, state, rotation);
                    }
                }
            }
        }

        private void place(BlockPos pos, BlockState state, Rotation rotation) {
            // Writes are refused inside the track footprint, in unloaded chunks and over existing
            // track blocks. The backend may also veto replacing the existing block.
            if (exclusions.isTrackFootprint(pos.asLong())) return;
            BlockState existing = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
            if (existing == null || TrackBackends.isTrackBlock(existing)) return;
            BlockState rotated = RotationHelper.rotateBlockState(level, pos, state, rotation);
            if (!TrackBackends.canReplaceWithSupport(level, pos, existing, rotated)) return;
            ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pos, rotated, true);
            // Each written position is protected and, if it is a fence, wall or pane, queued for a
            // shape update in finish.
            protection.protect(pos);
            connections.recordIfConnectable(rotated, pos);
        }

        void finish() {
            // Shapes are recomputed only after every deck, railing and pier block of the pass is
            // in place.
            connections.finish(level);
            if (groundPillars) {
                GroundSupportStrategy.updateConnections(level);
            }
            if (protectedAny) {
                RailNetwork.get(level).markStationBlocksDirty();
            }
        }
    }
}
