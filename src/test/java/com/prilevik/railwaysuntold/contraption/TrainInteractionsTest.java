/*
 * Checks that blocks placed into the starting train's carriage still work for a player who uses
 * them through carriage interaction. One test opens each workstation's vanilla menu and then
 * checks anvil wear for survival and creative players, reaching into the anvil menu's private
 * level access. The other puts a bed into the carriage, checks that sleep depends on the time of
 * day, and follows the respawn point while cruise control moves the train.
 */
package com.prilevik.railwaysuntold.contraption;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.contraption.sleep.TrainBedRespawnTracker;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Workstations, anvils and beds carried by a train work for a player riding it. */
class TrainInteractionsTest {
    /**
     * A local carriage position that every test block is put at, each one replacing the block
     * before it.
     */
    private static final BlockPos SPOT = new BlockPos(0, 4, 0);

    private static boolean use(ModTestHost.Session s, StartingTrain t, BlockPos local) {
        return t.carriage.handlePlayerInteraction(s.player, local, Direction.UP, InteractionHand.MAIN_HAND);
    }

    @Test
    void workstationsAndAnvilsOpenTheirMenusAndAnvilsWear() throws Exception {
        try (ModTestHost.Session s = ModTestHost.start(8L, null, 0.5, 95, 0.5)) {
            StartingTrain t = StartingTrain.place(s);
            // Each block is mapped to the menu class that using it must open for the player.
            Map<Block, Class<?>> menus = Map.of(Blocks.CRAFTING_TABLE, CraftingMenu.class,
                    Blocks.STONECUTTER, StonecutterMenu.class, Blocks.GRINDSTONE, GrindstoneMenu.class,
                    Blocks.CARTOGRAPHY_TABLE, CartographyTableMenu.class, Blocks.SMITHING_TABLE, SmithingMenu.class,
                    Blocks.LOOM, LoomMenu.class, Blocks.ANVIL, AnvilMenu.class);
            for (Map.Entry<Block, Class<?>> entry : menus.entrySet()) {
                t.put(SPOT, entry.getKey().defaultBlockState());
                assertTrue(use(s, t, SPOT), entry.getKey().toString());
                assertInstanceOf(entry.getValue(), s.player.containerMenu);
            }

            t.put(SPOT, Blocks.ANVIL.defaultBlockState());
            use(s, t, SPOT);
            AnvilMenu anvil = (AnvilMenu) s.player.containerMenu;
            // The menu's private access field is read by reflection to prove its callback runs
            // against the server level where the train is.
            Field access = AnvilMenu.class.getDeclaredField("access");
            access.setAccessible(true);
            AtomicBoolean ran = new AtomicBoolean();
            ((ContainerLevelAccess) access.get(anvil)).execute((level, pos) -> ran.set(level == s.level));
            assertTrue(ran.get(), "the menu's callback runs, as the one giving back its inputs on closing");
            // Closing the menu 200 times must not change the block, so wear comes only from taking
            // a result.
            for (int i = 0; i < 200; i++) anvil.removed(s.player);
            assertSame(Blocks.ANVIL, t.blocks().get(SPOT).state().getBlock(), "closing the menu never wears it");
            // The loop stops as soon as the block is no longer a plain anvil, so the assertion
            // after it sees the first wear step and not a later one.
            for (int i = 0; i < 200 && t.blocks().get(SPOT).state().is(Blocks.ANVIL); i++) anvil.onTake(s.player, ItemStack.EMPTY);
            assertSame(Blocks.CHIPPED_ANVIL, t.blocks().get(SPOT).state().getBlock(), "about one use in eight wears it");
            assertTrue(s.level.getLevelEvents().stream().anyMatch(e -> e[0] == 1030));

            // Creative mode is switched on and the anvil is used again, so onTake runs on a fresh
            // menu for a creative player.
            s.player.getAbilities().instabuild = true;
            use(s, t, SPOT);
            for (int i = 0; i < 200; i++) ((AnvilMenu) s.player.containerMenu).onTake(s.player, ItemStack.EMPTY);
            assertSame(Blocks.CHIPPED_ANVIL, t.blocks().get(SPOT).state().getBlock(), "creative players never wear it");
        }
    }

    @Test
    void bedSleepsOnlyAtNightAndTheRespawnPointRidesWithTheTrain() {
        try (ModTestHost.Session s = ModTestHost.start(9L, null, 0.5, 95, 0.5)) {
            StartingTrain t = StartingTrain.place(s);
            // The bed's foot sits at SPOT and its head one block east, both facing east, as one
            // two-part bed.
            BlockPos foot = SPOT, head = SPOT.relative(Direction.EAST);
            t.put(foot, Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST)
                    .setValue(BedBlock.PART, BedPart.FOOT));
            t.put(head, Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST)
                    .setValue(BedBlock.PART, BedPart.HEAD));

            // A day time of 1000 refuses sleep with the no_sleep message, while 14000 lets the
            // player sleep.
            s.level.setDayTime(1000);
            assertTrue(use(s, t, foot));
            assertFalse(s.player.isSleeping());
            assertTrue(s.messages().contains("block.minecraft.bed.no_sleep"));

            s.level.setDayTime(14000);
            assertTrue(use(s, t, foot));
            assertTrue(s.player.isSleeping());
            // The head's local position is turned into a world block with partial ticks 0. This
            // world block is the expected respawn point.
            BlockPos bed = BlockPos.containing(t.carriage.toGlobalVector(Vec3.atBottomCenterOf(head), 0));
            assertEquals(bed, s.player.getRespawnPosition(), "the foot sends the player to the head");
            assertTrue(TrainBedRespawnTracker.get(s.level).hasBinding(s.player.getUUID()));

            // Cruise at full speed for 60 ticks must carry the bed more than 5 blocks east, and
            // the respawn x must stay within 1 of the bed's new position.
            CruiseControlManager.engage(t.train, t.train.maxSpeed());
            s.tick(60);
            BlockPos moved = BlockPos.containing(t.carriage.toGlobalVector(Vec3.atBottomCenterOf(head), 0));
            assertTrue(moved.getX() > bed.getX() + 5, "the train moved");
            assertEquals(moved.getX(), s.player.getRespawnPosition().getX(), 1, "the respawn point follows the bed");
        }
    }
}
