/*
 * Drives the Cruise Control block and its remote through a live server and an in-process client
 * from ModTestHost. Each test opens its own session in try-with-resources, so the screen, the
 * client globals and the server are released even when an assertion fails. Server-side uses call
 * Block.use or Item.useOn directly. Client steps type into and click widgets of the open screen,
 * and the server state is asserted right after, so those packets take effect within the call. The
 * message list grows over the whole session, so a contains check passes for any matching message
 * sent so far.
 */
package com.prilevik.railwaysuntold.blocks;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlBlock;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlScreen;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteOpenGuiPacket;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Cruise Control block in the world: made from Create's controls, set from its screen, reached by the remote. */
class CruiseControlTest {
    /**
     * Translation key of the speed edit box; widget lookup compares it with each widget's message
     * key, so it must match the screen's key exactly.
     */
    private static final String SPEED = "gui.railwaysuntold.cruise_control.speed_input";

    /**
     * A hit on the top face at the block's center, used both for block uses and for item useOn
     * contexts.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /**
     * Calls the block's use with the server player directly, skipping client raycasting; callers
     * that check the screen or messages ignore the result.
     */
    private static InteractionResult useBlock(ModTestHost.Session s, BlockPos pos) {
        BlockState state = s.level.getBlockState(pos);
        return state.getBlock().use(state, s.level, pos, s.player, InteractionHand.MAIN_HAND, hit(pos));
    }

    /** What the client does on a right-click in the air with the held item (the server's half follows by packet). */
    private static void useOnClient(ModTestHost.Session s, boolean sneaking) {
        // Sneaking is set on the client and server player alike, so both halves of the use see the
        // same state.
        s.client.setShiftKeyDown(sneaking);
        s.player.setShiftKeyDown(sneaking);
        // The client acts on a fresh copy of the server stack, so changes the server makes to the
        // remote are read from the stack the test kept from hold, not from this copy.
        ItemStack held = s.syncHand();
        held.getItem().use(s.clientLevel, s.client, InteractionHand.MAIN_HAND);
    }

    @Test
    void itemUpgradesTrainControlsAndTheScreenSetsSpeedAndMode() {
        // Null folder keeps the world in memory; the controls go three blocks south of where the
        // player stands.
        try (ModTestHost.Session s = ModTestHost.start(1L, null, 0.5, 80, 0.5)) {
            BlockPos pos = new BlockPos(0, 80, 3);
            // Open controls facing east, so the upgrade can be checked to carry both properties
            // over.
            s.level.setBlock(pos, AllBlocks.CONTROLS.defaultBlockState()
                    .setValue(ControlsBlock.FACING, Direction.EAST).setValue(ControlsBlock.OPEN, true), Level.UPDATE_ALL);
            ItemStack upgrades = s.hold(new ItemStack(ModItems.CRUISE_CONTROL.get(), 2));

            upgrades.getItem().useOn(new UseOnContext(s.player, InteractionHand.MAIN_HAND, hit(pos)));
            BlockState state = s.level.getBlockState(pos);
            assertInstanceOf(CruiseControlBlock.class, state.getBlock());
            assertEquals(Direction.EAST, state.getValue(ControlsBlock.FACING));
            assertTrue(state.getValue(ControlsBlock.OPEN));
            assertEquals(1, upgrades.getCount(), "one item used");
            assertTrue(s.level.getPlayedSounds().stream().anyMatch(sound -> sound.contains("anvil.place")));
            // Aimed at the block below, which is not a controls block, the item passes.
            assertEquals(InteractionResult.PASS, upgrades.getItem().useOn(
                    new UseOnContext(s.player, InteractionHand.MAIN_HAND, hit(pos.below()))), "only Create's controls are upgraded");

            // Shift stays held from here on, including for the second use of the block below.
            s.player.setShiftKeyDown(true);
            useBlock(s, pos);
            CruiseControlScreen screen = assertInstanceOf(CruiseControlScreen.class, s.screen());
            assertFalse(screen.getMenu().isOpenedFromRemote());
            // type empties the box, then feeds each character through the screen as keyboard input
            // would.
            s.type(SPEED, "45");
            assertTrue(s.click("gui.railwaysuntold.cruise_control.set_speed"));
            CruiseControlBlockEntity cruise = (CruiseControlBlockEntity) s.level.getBlockEntity(pos);
            // Typed 45 is stored as 0.45, and reopening shows 45 again, so the screen and the
            // block entity convert by a factor of 100 both ways.
            assertEquals(0.45f, cruise.getConfiguredSpeed(), 1e-6);
            assertFalse(cruise.isManualMode());
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control.speed_set"));
            assertNull(s.screen(), "set speed closes the screen");

            useBlock(s, pos);
            assertEquals("45", s.widget(net.minecraft.client.gui.components.EditBox.class, SPEED).getValue(),
                    "the screen opens with the stored speed");
            // The click result is not checked; the block entity state below shows the toggle
            // reached the server without any set-speed click.
            s.click("gui.railwaysuntold.cruise_control.mode_auto");
            assertTrue(cruise.isManualMode(), "the mode toggle is sent at once");
            assertFalse(s.click("gui.railwaysuntold.cruise_control.set_speed"), "no speed to set in manual mode");
            s.type(SPEED, "");
            // 256 is GLFW's Escape key code; it is pressed while the focused speed field is empty.
            s.screen().keyPressed(256, 0, 0);
            assertNull(s.screen(), "Escape closes the screen through the parent, also from the focused speed field");
        }
    }

    @Test
    void remoteLinksOpensTheScreenAndForgetsABrokenLink() {
        try (ModTestHost.Session s = ModTestHost.start(2L, null, 0.5, 80, 0.5)) {
            BlockPos pos = new BlockPos(2, 80, 0);
            s.level.setBlock(pos, com.prilevik.railwaysuntold.registry.ModBlocks.CRUISE_CONTROL.get().defaultBlockState(),
                    Level.UPDATE_ALL);
            // A fresh remote with no link data, held on the server and synced to the client.
            ItemStack remote = s.hold(new ItemStack(ModItems.CRUISE_CONTROL_REMOTE.get()));

            // Unlinked, the remote's use does not consume the action and only reports not_linked.
            assertFalse(remote.getItem().use(s.level, s.player, InteractionHand.MAIN_HAND).getResult().consumesAction());
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control_remote.not_linked"));

            // Using the block with the remote in hand writes the link onto the server-side stack:
            // link type, position and dimension id.
            useBlock(s, pos);
            assertEquals("world", CruiseControlRemoteItem.getLinkType(remote));
            assertEquals(pos, CruiseControlRemoteItem.getWorldPos(remote));
            assertEquals("minecraft:overworld", CruiseControlRemoteItem.getWorldDimension(remote));

            // A sneaking client use sends the open request, and the screen comes back marked as
            // opened from the remote at the linked position.
            useOnClient(s, true);
            CruiseControlScreen screen = assertInstanceOf(CruiseControlScreen.class, s.screen());
            assertTrue(screen.getMenu().isOpenedFromRemote());
            assertEquals(pos, screen.getMenu().getBlockPos());
            // The toggle's result is stored on the remote stack itself.
            s.click("gui.railwaysuntold.cruise_control.stop_when_off_off");
            assertTrue(CruiseControlRemoteItem.isStopWhenOffTrain(remote));
            s.screen().onClose();
            // A copy of the cruise block two blocks east, so the packet below differs from the
            // link only in its position.
            BlockPos other = pos.east().east();
            s.level.setBlock(other, s.level.getBlockState(pos), Level.UPDATE_ALL);
            ModNetworking.sendCruiseControlRemoteOpenGuiToServer(
                    new CruiseControlRemoteOpenGuiPacket("world", other, "", "minecraft:overworld"));
            assertNull(s.screen(), "only the remote's own block opens");

            // Without sneaking the use does not open the screen; it ends with not_on_train because
            // the player rides nothing.
            useOnClient(s, false);
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control_remote.not_on_train"),
                    "cruise runs only on trains");

            // With the block gone, the next open fails, and the remote drops its link instead of
            // keeping a dead one.
            s.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Level.UPDATE_ALL);
            useOnClient(s, true);
            assertNull(s.screen());
            assertTrue(s.messages().contains("message.railwaysuntold.cruise_control_remote.link_broken"));
            assertFalse(CruiseControlRemoteItem.isLinked(remote));
        }
    }
}
