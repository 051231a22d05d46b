/*
 * Checks TrainSchematicValidator on the bundled starting_train.nbt and on copies with blocks
 * removed. It also checks how ContraptionAssembler groups bogeys into carriages on a hand-built
 * template. TrackGraphReadyListener must keep a train waiting until a track graph exists, then
 * spawn it to match its schematic, or drop it when its bogey is no bogey block. Pending spawns and
 * trains are kept in shared static state, which forgetTrains clears after every test.
 */
package com.prilevik.railwaysuntold.worldgen.train;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.track.TrackPropagator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrainSchematicValidatorTest {

    @BeforeAll
    static void createBlocks() {
        // Registers Create's blocks once, before any test, so AllBlocks.TRACK can be placed.
        AllBlocks.register();
    }

    @AfterEach
    void forgetTrains() {
        // Without this, pending spawns and trains from one test would change the counts that the
        // next test asserts from zero.
        TrackGraphReadyListener.clear();
        Create.RAILWAYS.cleanUp();
    }

    static CompoundTag defaultTrain() throws IOException {
        // Structure .nbt files are gzip-compressed, hence readCompressed.
        try (InputStream in = TrainSchematicValidatorTest.class.getResourceAsStream(
                "/data/railwaysuntold/structure/starting_train.nbt")) {
            return NbtIo.readCompressed(in);
        }
    }

    /** The template without the blocks whose palette name passes {@code drop}. */
    private static CompoundTag without(CompoundTag template, Predicate<String> drop) {
        // Works on a copy so the caller's template is untouched; the palette is kept whole, so
        // state indices stay valid.
        CompoundTag copy = template.copy();
        ListTag palette = copy.getList("palette", Tag.TAG_COMPOUND);
        ListTag kept = new ListTag();
        ListTag blocks = copy.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            // A block's "state" int indexes the palette, and its "Name" decides whether the block
            // is dropped.
            if (!drop.test(palette.getCompound(block.getInt("state")).getString("Name"))) kept.add(block);
        }
        copy.put("blocks", kept);
        return copy;
    }

    @Test
    void acceptsTheDefaultTrainAndRejectsOneWithoutBogeysOrControls() throws IOException {
        TrainValidationData.ValidationResult train =
                TrainSchematicValidator.loadAndValidateFlexible(defaultTrain(), Direction.SOUTH);
        assertTrue(train.valid, train.errorMessage);
        assertEquals(Direction.SOUTH, train.assemblyDirection);
        assertEquals(1, train.carriages.size());
        assertTrue(train.controls.forward() && train.controls.backward());
        assertEquals(2, train.bogeyLayout.bogeys().size());
        assertEquals(6, train.bogeyLayout.bogeySpacing());
        assertEquals(7, train.trackLength());

        TrainValidationData.ValidationResult noBogeys = TrainSchematicValidator.loadAndValidateFlexible(
                without(defaultTrain(), name -> name.endsWith("_bogey")), Direction.SOUTH);
        assertFalse(noBogeys.valid);
        assertTrue(noBogeys.errorMessage.contains("bogey"), noBogeys.errorMessage);

        TrainValidationData.ValidationResult noControls = TrainSchematicValidator.loadAndValidateFlexible(
                without(defaultTrain(), "create:controls"::equals), Direction.SOUTH);
        assertFalse(noControls.valid);
        assertTrue(noControls.errorMessage.contains("controls"), noControls.errorMessage);

        // An empty tag must fail as well.
        assertFalse(TrainSchematicValidator.loadAndValidateFlexible(new CompoundTag(), Direction.SOUTH).valid);
    }

    /**
     * Builds the int lists a template uses for "size" and "pos".
     */
    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }

    /** A block group of three bogeys is paired up, and the bogeys after it still form their carriages. */
    @Test
    void bogeysAfterAGroupOfThreeAreGroupedToo() {
        CompoundTag template = new CompoundTag();
        // An 8 by 1 by 1 template with cobblestone as its only palette entry.
        template.put("size", ints(8, 1, 1));
        CompoundTag cobblestone = new CompoundTag();
        cobblestone.putString("Name", "minecraft:cobblestone");
        ListTag palette = new ListTag();
        palette.add(cobblestone);
        template.put("palette", palette);
        ListTag blocks = new ListTag();
        List<ContraptionAssembler.BogeyDetection> bogeys = new ArrayList<>();
        // Bogeys 0 to 4 stand at x 0, 1, 2, 5 and 7.
        for (int x : new int[] {0, 1, 2, 5, 7}) {
            bogeys.add(new ContraptionAssembler.BogeyDetection(new BlockPos(x, 0, 0), "create:small_bogey", null, false));
        }
        for (int x : new int[] {0, 1, 2, 5, 6, 7}) { // two block groups: x 0..2 and x 5..7
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(x, 0, 0));
            block.putInt("state", 0);
            blocks.add(block);
        }
        template.put("blocks", blocks);

        // The first group holds bogeys 0, 1 and 2, giving the pair [0, 1] and [2] alone. The
        // second group holds bogeys 3 and 4, which form their own carriage.
        assertEquals(List.of(List.of(0, 1), List.of(2), List.of(3, 4)), ContraptionAssembler.groupBogeysIntoCarriages(
                bogeys, NbtSchematicLoader.parseStructureTemplateNbt(template, "three_then_two")));
    }

    @Test
    void theStartingTrainWaitsForItsGraphAndItsCarriagesMatchItsSchematic() throws IOException {
        TrainValidationData.ValidationResult validation =
                TrainSchematicValidator.loadAndValidateFlexible(defaultTrain(), Direction.SOUTH);
        // A server with seed 42; its overworld holds the track and the train.
        MinecraftServer server = new MinecraftServer(42L, null);
        ServerLevel level = server.overworld();
        BlockPos centre = new BlockPos(0, 80, 0);
        // The train's front is 3 blocks east of the centre.
        BlockPos front = centre.relative(Direction.EAST, 3);

        // The first tick finds no track graph, so the request stays pending and no train exists.
        TrackGraphReadyListener.spawnWhenReady(level, front, Direction.EAST, validation);
        TrackGraphReadyListener.onServerTick(server);
        assertEquals(1, TrackGraphReadyListener.pendingCount(), "no track yet: the train waits");
        assertTrue(Create.RAILWAYS.trains.isEmpty());

        // Lays 33 straight X-axis track blocks, from 16 west to 16 east of the centre.
        for (int i = -16; i <= 16; i++) {
            level.setBlock(centre.relative(Direction.EAST, i), AllBlocks.TRACK.defaultBlockState()
                    .setValue(com.simibubi.create.content.trains.track.TrackBlock.SHAPE,
                            com.simibubi.create.content.trains.track.TrackShape.XO), 3);
        }
        // onRailAdded builds the graph from the placed track, so the next tick spawns the train
        // and empties the queue.
        TrackPropagator.onRailAdded(level, centre, level.getBlockState(centre));
        TrackGraphReadyListener.onServerTick(server);
        assertEquals(0, TrackGraphReadyListener.pendingCount());

        assertEquals(1, Create.RAILWAYS.trains.size());
        Train train = Create.RAILWAYS.trains.values().iterator().next();
        // The spawned train has as many carriages as validation found, and it is double-ended.
        assertEquals(validation.carriages.size(), train.carriages.size());
        assertTrue(train.doubleEnded);
        Carriage carriage = train.carriages.get(0);
        assertTrue(carriage.isOnTwoBogeys());
        assertEquals(6, carriage.bogeySpacing);
        CompoundTag schematicCarriage = validation.carriages.get(0).nbt();
        // The carriage's block count and seat count match the schematic carriage's lists.
        assertEquals(schematicCarriage.getCompound("Blocks").getList("BlockList", Tag.TAG_COMPOUND).size(),
                carriage.getContraption().getBlocks().size());
        assertEquals(schematicCarriage.getList("Seats", Tag.TAG_COMPOUND).size(),
                carriage.getContraption().getSeats().size());
        assertNotNull(carriage.anyAvailableEntity());
        // The leading bogey's anchor sits at the front block's centre, x + 0.5, and the trailing
        // one 6 blocks behind it.
        double leadX = carriage.leadingBogey().getAnchorPosition().x;
        double trailX = carriage.trailingBogey().getAnchorPosition().x;
        assertEquals(front.getX() + 0.5, leadX, 1e-6);
        assertEquals(6, leadX - trailX, 1e-6);
    }

    /** A layout naming a block that is no bogey is given up as soon as the graph is there, not waited on. */
    @Test
    void aTrainWhoseBogeyIsNoBogeyBlockIsNotWaitedOn() throws IOException {
        TrainValidationData.ValidationResult valid =
                TrainSchematicValidator.loadAndValidateFlexible(defaultTrain(), Direction.SOUTH);
        // Copies the valid layout, changing only each bogey's block name to cobblestone.
        TrainValidationData.BogeyLayout layout = valid.bogeyLayout;
        List<TrainValidationData.BogeyInfo> stone = layout.bogeys().stream().map(b -> new TrainValidationData.BogeyInfo(
                b.offsetFromCarriageAnchor(), "minecraft:cobblestone", b.bogeyData(), b.upsideDown())).toList();
        TrainValidationData.ValidationResult validation = TrainValidationData.ValidationResult.success(
                valid.assemblyDirection, valid.carriages, valid.controls, new TrainValidationData.BogeyLayout(stone,
                        layout.bogeySpacing(), layout.bogeysPerCarriage(), layout.interCarriageSpacings()),
                valid.trainHeight);
        MinecraftServer server = new MinecraftServer(42L, null);
        ServerLevel level = server.overworld();
        BlockPos centre = new BlockPos(0, 80, 0);
        // The track and graph are built before the request is queued, so the first tick already
        // sees a graph.
        for (int i = -16; i <= 16; i++) {
            level.setBlock(centre.relative(Direction.EAST, i), AllBlocks.TRACK.defaultBlockState()
                    .setValue(com.simibubi.create.content.trains.track.TrackBlock.SHAPE,
                            com.simibubi.create.content.trains.track.TrackShape.XO), 3);
        }
        TrackPropagator.onRailAdded(level, centre, level.getBlockState(centre));

        TrackGraphReadyListener.spawnWhenReady(level, centre.relative(Direction.EAST, 3), Direction.EAST, validation);
        TrackGraphReadyListener.onServerTick(server);
        // The queue empties with no train, so the request was dropped, not kept waiting.
        assertEquals(0, TrackGraphReadyListener.pendingCount());
        assertTrue(Create.RAILWAYS.trains.isEmpty());
    }
}
