/*
 * Exercises TrackPlacementSavedData persistence. Heads are built in memory, turned into
 * HeadSaveData, stored with setHeads and written through the level's data storage. They are then
 * read back by TrackPlacementSavedData.get on a new ServerLevel over the same temp directory, so
 * every checked value comes from disk. Restored heads are rebuilt with
 * TrackExpansionHead.fromSaveData and either checked field by field or handed to
 * StationApproachService or an ExpansionHeadManager. One case feeds a legacy root straight to load
 * and checks that save stamps the current data version.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.ExpansionHeadManager;
import com.prilevik.railwaysuntold.worldgen.head.HeadSaveData;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.state.CurveTrackingState;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.placement.village.StationApproachService;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackPlacementSavedDataTest {

    @Test
    void headsSurviveASaveAndReload(@TempDir Path dir) {
        TrackExpansionHead parent = new TrackExpansionHead(UUID.randomUUID(), 1, new BlockPos(16, 64, 0), Direction.EAST);
        // Moves the head to (48, 66, 8) facing SOUTH with no diagonal. The construction position
        // and direction remain the outward origin and initial direction checked after the reload.
        parent.advanceTo(new BlockPos(48, 66, 8), Direction.SOUTH, null, 40);
        parent.recordCurve(CurveTrackingState.CurveDirection.RIGHT, false);
        parent.recordStraight(12);
        // The child branches while the parent faces SOUTH, so its saved parent track direction is
        // SOUTH rather than the child's own WEST, and its branch depth is 1.
        TrackExpansionHead child = TrackExpansionHead.branchOf(parent, UUID.randomUUID(), 3,
            new BlockPos(48, 66, 8), Direction.WEST);
        // A 45° diagonal heading off WEST makes the child diagonal, and the reload must keep this
        // together with the pause time and completion.
        child.advanceTo(new BlockPos(30, 66, 26), Direction.WEST, DiagonalDirection.from45Turn(Direction.WEST, true), 18);
        child.pause(1234L);
        child.markComplete();

        ServerLevel level = new ServerLevel(dir);
        TrackPlacementSavedData data = TrackPlacementSavedData.get(level);
        data.markInitiated(Direction.EAST);
        // The second argument, 4, is saved as nextHeadNumber as given; it is not derived from the
        // two heads.
        data.setHeads(List.of(HeadSaveData.fromHead(parent), HeadSaveData.fromHead(child)), 4);
        level.getDataStorage().save();

        // A new ServerLevel on the same directory starts with no in-memory state, so everything
        // below is read from the saved file.
        TrackPlacementSavedData reloaded = TrackPlacementSavedData.get(new ServerLevel(dir));
        assertTrue(reloaded.isInitiated());
        assertEquals(Direction.EAST, reloaded.getInitialTrackDirection());
        assertEquals(4, reloaded.getNextHeadNumber());
        assertEquals(2, reloaded.getHeads().size());

        TrackExpansionHead p = TrackExpansionHead.fromSaveData(reloaded.getHeads().get(0));
        assertEquals(parent.getHeadId(), p.getHeadId());
        assertEquals(new BlockPos(48, 66, 8), p.getPosition());
        assertEquals(Direction.SOUTH, p.getDirection());
        assertEquals(Direction.EAST, p.getInitialDirection());
        assertEquals(new BlockPos(16, 64, 0), p.getOutwardOrigin());
        assertEquals(CurveTrackingState.CurveDirection.RIGHT, p.getPreviousCurveDirection());
        assertEquals(12, p.getBlocksSinceLastCurve());
        assertEquals(List.of(child.getHeadId()), List.copyOf(p.getChildBranchIds()));

        TrackExpansionHead c = TrackExpansionHead.fromSaveData(reloaded.getHeads().get(1));
        assertEquals(parent.getHeadId(), c.getParentHeadId());
        assertEquals(1, c.getBranchDepth());
        assertEquals(new BlockPos(48, 66, 8), c.getBranchOriginPos());
        assertEquals(Direction.SOUTH, c.getParentTrackDirection());
        assertEquals(child.getDiagonalHeading(), c.getDiagonalHeading());
        assertTrue(c.isDiagonal());
        assertTrue(c.isPaused());
        assertEquals(1234L, c.getPausedAtTime());
        assertTrue(c.isComplete());
    }

    @Test
    void aHeadSavedAtItsPlacedStationsEntryGoesThroughItAfterAReload(@TempDir Path dir) {
        // The station runs west from its entry at x 959 to its far end at x 938, a span of 21
        // blocks, and the head is saved standing on the entry facing WEST.
        BlockPos entry = new BlockPos(959, 72, -1465);
        BlockPos farEnd = new BlockPos(938, 72, -1465);
        TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, entry, Direction.WEST);
        head.getVillageState().assignVillage(new VillageInfo(farEnd.relative(Direction.WEST, 40), "plains", 34, "minecraft:villages"),
            entry.relative(Direction.EAST, 200), null, null, null);
        // Records the station as already placed. The fourth argument, farEnd, is read back as
        // trackEnd at the last assertion, so the placed station must survive the reload.
        head.getVillageState().setPlacedStation(new SchematicPlacer.SchematicPlacementResult(
            true, farEnd.relative(Direction.EAST, 10), entry, farEnd, Direction.WEST, "Langham", null));
        ServerLevel level = new ServerLevel(dir);
        // The network is never marked initiated here; only the head list and a nextHeadNumber of 2
        // are stored.
        TrackPlacementSavedData.get(level).setHeads(List.of(HeadSaveData.fromHead(head)), 2);
        level.getDataStorage().save();

        TrackExpansionHead restored = TrackExpansionHead.fromSaveData(
            TrackPlacementSavedData.get(new ServerLevel(dir)).getHeads().get(0));
        // orElseThrow fails the test if the restored head gets no exit-stage decision. A STATION
        // decision starting at the entry shows the reloaded station state is still used.
        PlacementDecision decision = StationApproachService.handleStationExitStage(restored, entry, Direction.WEST).orElseThrow();
        assertEquals(PlacementDecision.Type.STATION, decision.getType());
        assertEquals(entry, decision.getStart());
        assertEquals(farEnd, restored.getVillageState().getPlacedStation().trackEnd);
    }

    @Test
    void aLegacyRootIsUpgradedOnLoad() {
        UUID id = UUID.randomUUID();
        // Flat pre-version head keys: the direction is stored as its 3D data value, and the last
        // curve of -1 loads as LEFT.
        CompoundTag old = new CompoundTag();
        old.putUUID("headId", id);
        old.putInt("headNumber", 2);
        old.putInt("posX", -40);
        old.putInt("posY", 70);
        old.putInt("posZ", 12);
        old.putInt("direction", Direction.WEST.get3DDataValue());
        old.putInt("lastCurveDirection1", -1);
        old.putInt("blocksSinceLastCurve", 9);
        old.putBoolean("paused", true);
        ListTag heads = new ListTag();
        heads.add(old);
        // Unlike the upgrader test, this root carries initialTrackDirection and nextHeadNumber,
        // and both are kept through the upgrade.
        CompoundTag root = new CompoundTag();
        root.putBoolean("initiated", true);
        root.putInt("initialTrackDirection", Direction.EAST.get3DDataValue());
        root.putInt("nextHeadNumber", 3);
        root.put("heads", heads);

        TrackPlacementSavedData data = TrackPlacementSavedData.load(root);
        assertTrue(data.isInitiated());
        assertEquals(Direction.EAST, data.getInitialTrackDirection());
        assertEquals(3, data.getNextHeadNumber());
        TrackExpansionHead head = TrackExpansionHead.fromSaveData(data.getHeads().get(0));
        assertEquals(id, head.getHeadId());
        assertEquals(new BlockPos(-40, 70, 12), head.getPosition());
        assertEquals(Direction.WEST, head.getDirection());
        // The legacy head has no initial direction, so its current direction WEST is used.
        assertEquals(Direction.WEST, head.getInitialDirection());
        assertEquals(CurveTrackingState.CurveDirection.LEFT, head.getPreviousCurveDirection());
        assertEquals(9, head.getBlocksSinceLastCurve());
        assertTrue(head.isPaused());

        // save writes the current data version, so loading the saved tag takes the versioned path
        // and still yields the one head.
        CompoundTag saved = data.save(new CompoundTag());
        assertEquals(LegacySaveUpgrader.DATA_VERSION, saved.getInt(LegacySaveUpgrader.DATA_VERSION_KEY));
        assertEquals(1, TrackPlacementSavedData.load(saved).getHeads().size());
    }

    @Test
    void aConnectorHeadKeepsItsTargetAcrossARestart(@TempDir Path dir) {
        ServerLevel level = new ServerLevel(dir);
        ExpansionHeadManager manager = new ExpansionHeadManager(level, RailwaysUntoldConfig.getDefault());
        BlockPos target = new BlockPos(300, 70, 40);
        // createTargetedHead builds the head toward target; the checks at the end show it starts
        // with branching and village targeting disabled.
        TrackExpansionHead head = manager.createTargetedHead(BlockPos.ZERO.atY(70), target, Direction.EAST, level);
        TrackPlacementSavedData data = TrackPlacementSavedData.get(level);
        data.markInitiated(Direction.EAST);
        // saveState copies the manager's heads into the saved data, and the data storage then
        // writes it to disk.
        manager.saveState(data);
        level.getDataStorage().save();

        // A second manager loads the data read back from disk. It must rebuild the head with its
        // target position and with branching and village targeting still off.
        ExpansionHeadManager restarted = new ExpansionHeadManager(level, RailwaysUntoldConfig.getDefault());
        restarted.loadState(TrackPlacementSavedData.get(new ServerLevel(dir)));
        TrackExpansionHead restored = restarted.getHead(head.getHeadId());
        assertEquals(target, restored.getCustomTargetState().getTargetPos());
        assertTrue(restored.isBranchingDisabled() && restored.isVillageTargetingDisabled());
    }
}
