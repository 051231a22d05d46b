/*
 * Checks the Track Location Connector end to end: its screen's Go button, the raw server packet
 * and the target command, ending in a track head that grows over ticks. A second test adds a
 * nether level and checks that the connector block, its packet and the track generator item refuse
 * there and register no orchestrator. Packets from the session client are handled at once, so
 * server state is asserted right after each send.
 */
package com.prilevik.railwaysuntold.blocks;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.blocks.gui.TrackLocationConnectorScreen;
import com.prilevik.railwaysuntold.blocks.network.LocationConnectorPacket;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.registry.ModBlocks;
import com.prilevik.railwaysuntold.registry.ModItems;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.TrackExpansionOrchestrator;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The Track Location Connector builds a head toward the target the player set with the command. */
class TrackLocationConnectorTest {
    /**
     * Translation key of the screen's Go button.
     */
    private static final String GO = "gui.railwaysuntold.location_connector.go";

    /**
     * Takes the level and player explicitly so the nether test can pass its own pair instead of
     * the session's.
     */
    private static InteractionResult use(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock().use(state, level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void goBuildsATargetedHeadOnlyOnceTheCommandSetATarget() throws Exception {
        try (ModTestHost.Session s = ModTestHost.start(3L, null, 0.5, 100, 0.5)) {
            // Top non-leaf surface at x 0, z 0, so the connector sits on the ground with x and z
            // both zero.
            BlockPos pos = s.level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.ZERO);
            s.level.setBlock(pos, ModBlocks.TRACK_LOCATION_CONNECTOR.get().defaultBlockState(), Level.UPDATE_ALL);

            use(s.level, s.player, pos);
            assertInstanceOf(TrackLocationConnectorScreen.class, s.screen());
            // click returns false when the click changed nothing, which is how a disabled button
            // shows.
            assertFalse(s.click(GO), "Go is disabled without a target");
            s.screen().onClose();
            // The packet skips the disabled button; the server still refuses with no_target and
            // leaves the connector in place.
            ModNetworking.sendLocationConnectorToServer(new LocationConnectorPacket(pos));
            assertTrue(s.messages().contains("message.railwaysuntold.no_target"));
            assertSame(ModBlocks.TRACK_LOCATION_CONNECTOR.get(), s.level.getBlockState(pos).getBlock());

            BlockPos target = new BlockPos(300, pos.getY(), -40);
            // The command returns 1 on success and stores the target under the player's UUID.
            assertEquals(1, s.command("railwaysuntold target 300 " + pos.getY() + " -40"));
            assertTrue(s.messages().contains("message.railwaysuntold.target_set"));
            assertEquals(target, TargetLocationData.getTarget(s.player.getUUID()));
            // With a target set, the refusal changes from no_target to connector_not_found.
            ModNetworking.sendLocationConnectorToServer(new LocationConnectorPacket(pos));
            assertTrue(s.messages().contains("message.railwaysuntold.connector_not_found"), "the player is far above it");
            assertSame(ModBlocks.TRACK_LOCATION_CONNECTOR.get(), s.level.getBlockState(pos).getBlock());
            // Centered in the column, one block above the connector and two blocks south of it.
            s.player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);

            use(s.level, s.player, pos);
            // Go is enabled now that a target exists.
            assertTrue(s.click(GO));
            assertTrue(s.messages().contains("message.railwaysuntold.head_created"), s.messages().toString());
            assertNull(TargetLocationData.getTarget(s.player.getUUID()), "the target is used up");
            assertTrue(TrackBackends.isTrackBlock(s.level.getBlockState(pos)), "starting track replaces the connector");

            TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(s.level);
            assertNotNull(orchestrator);
            TrackExpansionHead head = orchestrator.getHeadManager().getActiveHeads().stream()
                    .filter(TrackExpansionHead::hasCustomTarget).findFirst().orElseThrow();
            assertEquals(target, head.getCustomTargetState().getTargetPos());
            // From x 0, z 0 toward 300, -40: the x distance 300 beats the z distance 40, and x
            // grows, so the head starts east.
            assertEquals(Direction.EAST, head.getInitialDirection(), "along the axis of the larger distance, toward it");
            int startX = head.getPosition().getX();
            // Two hundred server ticks let the orchestrator extend the head; only x is compared
            // since the head runs east.
            s.tick(200);
            assertTrue(head.getPosition().getX() > startX, "the head grows toward the target: " + head.getPosition());
        }
    }

    @Test
    void connectorAndGeneratorWorkOnlyInTheOverworld() {
        try (ModTestHost.Session s = ModTestHost.start(4L, null, 0.5, 100, 0.5)) {
            // An extra nether level on the session's server, same seed and no folder; the session
            // player stays in the overworld.
            ServerLevel nether = new ServerLevel(s.server, Level.NETHER, 4L, null);
            ServerPlayer player = new ServerPlayer(nether);
            BlockPos pos = new BlockPos(0, 200, 0);
            nether.setBlock(pos, ModBlocks.TRACK_LOCATION_CONNECTOR.get().defaultBlockState(), Level.UPDATE_ALL);
            // The connector refuses at once in the nether.
            assertEquals(InteractionResult.FAIL, use(nether, player, pos));
            // The target is stored directly, bypassing the command.
            TargetLocationData.setTarget(player.getUUID(), new BlockPos(100, 64, 0));
            ModNetworking.sendLocationConnectorToServer(new LocationConnectorPacket(pos));

            ItemStack generator = new ItemStack(ModItems.TRACK_GENERATOR.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, generator);
            BlockPos floor = new BlockPos(5, 200, 5);
            nether.setBlock(floor, Blocks.STONE.defaultBlockState(), Level.UPDATE_ALL);
            // The generator is used on the top face of a stone block placed in the nether.
            generator.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
            // Two ticks give the placed generator time to act before its spot is checked.
            s.tick(2);
            assertTrue(nether.getBlockState(floor.above()).isAir(), "the generator removes itself");
            // This player is not the session's, so its messages are read directly rather than
            // through messages(), and exactly two overworld_only messages must arrive.
            assertEquals(2, player.getReceivedMessages().stream()
                    .filter(m -> m.getString().equals("message.railwaysuntold.overworld_only")).count());
            // No orchestrator may be created for the nether level.
            assertNull(TrackPlacerRegistry.get(nether));
        }
    }
}
