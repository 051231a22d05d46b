/*
 * Exercises Cruise Control on the mod's starting train from the player's side. Each test places
 * the train through StartingTrain, swaps the carriage's Train Controls for a Cruise Control block
 * with the same facing, and then drives it only through carriage interactions, client-side remote
 * use, screen clicks and server ticks. Engagement is read back from CruiseControlManager, and
 * settings are read from the block's stored NBT in the contraption. Link, speed and mode must be
 * set before a use or click can engage, so the order of steps inside each test matters.
 */
package com.prilevik.railwaysuntold.contraption;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlScreen;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteOpenGuiPacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteTogglePacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlSetSpeedPacket;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.registry.ModBlocks;
import com.prilevik.railwaysuntold.registry.ModItems;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.Train;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Cruise Control on a train: the remote links to the train, the screen sets the speed, cruise drives the
 * train each server tick, stops when the player leaves the train, and gives way to manual driving.
 */
class CruiseOnTrainTest {

    /**
     * Sneaking picks the action: a plain click links a held remote or toggles cruise, and a
     * sneaking click opens the block's screen. The return value is whether the carriage handled
     * the click on the block's top face.
     */
    private static boolean interact(ModTestHost.Session s, StartingTrain t, BlockPos local, boolean sneaking) {
        s.player.setShiftKeyDown(sneaking);
        return t.carriage.handlePlayerInteraction(s.player, local, Direction.UP, InteractionHand.MAIN_HAND);
    }

    /**
     * The sneak flag is set on both the client and the server player because the remote is used on
     * the client, while what it triggers is checked on the server side. The sneaking use opens the
     * screen, and the plain use toggles cruise.
     */
    private static void useRemoteOnClient(ModTestHost.Session s, boolean sneaking) {
        s.client.setShiftKeyDown(sneaking);
        s.player.setShiftKeyDown(sneaking);
        s.syncHand().getItem().use(s.clientLevel, s.client, InteractionHand.MAIN_HAND);
    }

    /**
     * Putting the server player at the centre of the carriage's bounding box is what these tests
     * treat as being aboard.
     */
    private static void boardTrain(ModTestHost.Session s, StartingTrain t) {
        Vec3 at = t.carriage.getBoundingBox().getCenter();
        s.player.setPos(at.x, at.y, at.z);
    }

    @Test
    void remoteDrivesTheTrainAtTheSetSpeedUntilThePlayerGetsOff() {
        try (ModTestHost.Session s = ModTestHost.start(6L, null, 0.5, 95, 0.5)) {
            StartingTrain t = StartingTrain.place(s);
            Train train = t.train;
            BlockPos local = t.controls();
            BlockState controls = t.blocks().get(local).state();
            // The Cruise Control block keeps the controls' FACING, so the carriage keeps its
            // driving direction.
            t.put(local, ModBlocks.CRUISE_CONTROL.get().defaultBlockState()
                    .setValue(ControlsBlock.FACING, controls.getValue(ControlsBlock.FACING)));
            ItemStack remote = s.hold(new ItemStack(ModItems.CRUISE_CONTROL_REMOTE.get()));

            // A plain click with the remote stores the link: the type "train", the train's id and
            // the block's local position in the carriage.
            assertTrue(interact(s, t, local, false));
            assertEquals("train", CruiseControlRemoteItem.getLinkType(remote));
            assertEquals(train.id, CruiseControlRemoteItem.getTrainId(remote));
            assertEquals(local, CruiseControlRemoteItem.getLocalPos(remote));

            // With no speed configured yet, the use only reports speed_zero and does not engage.
            useRemoteOnClient(s, false);
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control.speed_zero"), "no speed set yet");
            assertFalse(CruiseControlManager.isEngaged(train.id));

            interact(s, t, local, true);
            CruiseControlScreen screen = assertInstanceOf(CruiseControlScreen.class, s.screen());
            assertTrue(screen.getMenu().isOnContraption());
            // Typed speeds are percentages of the train's maximum, so 50 is stored as 0.5 and
            // gives a target of maxSpeed × 0.5 once cruise runs.
            s.type("gui.railwaysuntold.cruise_control.speed_input", "50");
            s.click("gui.railwaysuntold.cruise_control.set_speed");
            assertEquals(0.5f, t.blocks().get(local).nbt().getFloat("ConfiguredSpeed"), 1e-6);

            boardTrain(s, t);
            // The remote engages only after the player has boarded the train.
            useRemoteOnClient(s, false);
            assertTrue(CruiseControlManager.isEngaged(train.id));
            assertTrue(CruiseControlRemoteItem.isActive(remote));
            double x0 = t.carriage.position().x;
            // The track was laid toward the east, so 40 ticks of cruise must both raise the speed
            // and move the carriage more than 3 blocks along +x.
            s.tick(40);
            assertEquals(train.maxSpeed() * 0.5, train.targetSpeed, 1e-6);
            assertTrue(train.speed > 0.2, "the driver accelerates the train: " + train.speed);
            assertTrue(t.carriage.position().x > x0 + 3, "the train moves along its track");

            useRemoteOnClient(s, false);
            assertFalse(CruiseControlManager.isEngaged(train.id), "the remote toggles cruise off");
            assertFalse(CruiseControlRemoteItem.isActive(remote));
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control.stopped"));

            // Opened from the remote, the screen offers "stop when I get off the train".
            useRemoteOnClient(s, true);
            assertTrue(assertInstanceOf(CruiseControlScreen.class, s.screen()).getMenu().isOpenedFromRemote());
            // The flag is asserted only after the screen has been closed.
            s.click("gui.railwaysuntold.cruise_control.stop_when_off_off");
            s.screen().onClose();
            assertTrue(CruiseControlRemoteItem.isStopWhenOffTrain(remote));
            boardTrain(s, t);
            useRemoteOnClient(s, false);
            // One tick with the player still aboard must leave cruise engaged, so the release
            // checked below comes from leaving the train and not from the tick itself.
            s.tick(1);
            assertTrue(CruiseControlManager.isEngaged(train.id), "still aboard");
            // Moving the player far from the carriage counts as getting off. The next tick
            // disengages cruise, zeroes the target speed and marks the remote inactive.
            s.player.setPos(0.5, 200, 300.5);
            s.tick(1);
            assertFalse(CruiseControlManager.isEngaged(train.id), "the player got off");
            assertEquals(0, train.targetSpeed);
            assertFalse(CruiseControlRemoteItem.isActive(remote));
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control_remote.off_train"));
        }
    }

    @Test
    void manualModeHandsTheTrainToCreatesControls() {
        try (ModTestHost.Session s = ModTestHost.start(7L, null, 0.5, 95, 0.5)) {
            StartingTrain t = StartingTrain.place(s);
            BlockPos local = t.controls();
            BlockState controls = t.blocks().get(local).state();
            t.put(local, ModBlocks.CRUISE_CONTROL.get().defaultBlockState()
                    .setValue(ControlsBlock.FACING, controls.getValue(ControlsBlock.FACING)));
            ItemStack remote = s.hold(new ItemStack(ModItems.CRUISE_CONTROL_REMOTE.get()));
            // The remote is linked and then put away, so the clicks below act on the block itself
            // and not through the remote.
            interact(s, t, local, false);
            s.hold(ItemStack.EMPTY);

            interact(s, t, local, true);
            s.type("gui.railwaysuntold.cruise_control.speed_input", "80");
            s.click("gui.railwaysuntold.cruise_control.set_speed");
            boardTrain(s, t);
            // Plain clicks on the block toggle cruise in auto mode. The following steps show that
            // a click also stops cruise after the speed has been set to 0.
            assertTrue(interact(s, t, local, false), "auto mode: a click starts cruise");
            assertTrue(CruiseControlManager.isEngaged(t.train.id));
            interact(s, t, local, true);
            s.type("gui.railwaysuntold.cruise_control.speed_input", "0");
            s.click("gui.railwaysuntold.cruise_control.set_speed");
            assertTrue(interact(s, t, local, false));
            assertFalse(CruiseControlManager.isEngaged(t.train.id), "a click stops cruise also once the speed is 0");
            // Cruise is set to 80 and engaged again, so the mode switch below has a running cruise
            // to end.
            interact(s, t, local, true);
            s.type("gui.railwaysuntold.cruise_control.speed_input", "80");
            s.click("gui.railwaysuntold.cruise_control.set_speed");
            interact(s, t, local, false);

            interact(s, t, local, true);
            // The mode button is labelled with the current mode, so clicking mode_auto switches
            // the block to manual mode. The stored flag is checked after the screen closes.
            s.click("gui.railwaysuntold.cruise_control.mode_auto");
            s.screen().onClose();
            assertTrue(t.blocks().get(local).nbt().getBoolean("ManualMode"));
            assertFalse(CruiseControlManager.isEngaged(t.train.id), "manual mode ends cruise");
            assertEquals(1.0, t.train.throttle);

            // In manual mode a plain click hands the carriage to Create's controls, and the player
            // becomes its controlling player.
            assertTrue(interact(s, t, local, false));
            assertEquals(s.player.getUUID(), t.carriage.getControllingPlayer().orElse(null), "the player drives");

            s.hold(remote);
            useRemoteOnClient(s, false);
            assertFalse(CruiseControlManager.isEngaged(t.train.id), "the remote does not start cruise in manual mode");
        }
    }

    @Test
    void packetsReachOnlyTheRemotesOwnLinkAndTheBlockWhoseScreenIsOpen() {
        try (ModTestHost.Session s = ModTestHost.start(10L, null, 0.5, 95, 0.5)) {
            StartingTrain t = StartingTrain.place(s);
            BlockPos local = t.controls();
            // The block is installed with ConfiguredSpeed 0.5 already in its NBT, so a speed is in
            // place and only the link or screen checks can refuse the packets.
            CompoundTag nbt = new CompoundTag();
            nbt.putFloat("ConfiguredSpeed", 0.5f);
            t.blocks().put(local, new StructureBlockInfo(local, ModBlocks.CRUISE_CONTROL.get().defaultBlockState()
                    .setValue(ControlsBlock.FACING, t.blocks().get(local).state().getValue(ControlsBlock.FACING)), nbt));
            ItemStack remote = s.hold(new ItemStack(ModItems.CRUISE_CONTROL_REMOTE.get()));
            // The remote is linked to a random train id, while the packets below name the real
            // train.
            CruiseControlRemoteItem.linkToTrain(remote, UUID.randomUUID(), local);
            String train = t.train.id.toString();

            ModNetworking.sendCruiseControlRemoteToggleToServer(new CruiseControlRemoteTogglePacket("train", local, train, ""));
            assertFalse(CruiseControlManager.isEngaged(t.train.id), "the remote is linked to another train");
            ModNetworking.sendCruiseControlRemoteOpenGuiToServer(new CruiseControlRemoteOpenGuiPacket("train", local, train, ""));
            assertNull(s.screen(), "nor opens its screen");
            // This packet asks for manual mode on the real carriage while no screen of that block
            // is open.
            ModNetworking.sendCruiseControlSetSpeedToServer(new CruiseControlSetSpeedPacket(local, 1f, t.carriage.getId(), true));
            assertFalse(t.blocks().get(local).nbt().getBoolean("ManualMode"), "no screen of that block is open");
        }
    }
}
