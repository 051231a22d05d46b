/*
 * Finishes placed rail segments. plan chooses between wiring now and deferring, and
 * decideNameAttempt maps one station-naming attempt to an outcome. The finalize methods hand
 * connections and station names to the graph and station backends. finalizeTrackBlockEntity
 * schedules a delayed check that recreates a missing block entity on a still-present track block
 * and then pushes a block update.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.ServerTickHandler;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

public final class SegmentFinalizer {
	private static final Logger LOGGER = LogUtils.getLogger();

	private SegmentFinalizer() {
	}

	public enum Action {
		WIRE_SYNC,
		DEFER
	}

	public record FinalizePlan(Action action, boolean suppressBracket, boolean propagationAllowed) {
	}

	/**
	 * Wires only when both endpoints are ready, and suppresses the bracket only when trains also
	 * exist. This plan never allows propagation.
	 */
	public static FinalizePlan plan(final boolean endpointsReady, final boolean trainsExist) {
		return new FinalizePlan(
				endpointsReady ? Action.WIRE_SYNC : Action.DEFER,
				endpointsReady && trainsExist,
				false);
	}

	public static void finalizeConnection(final ServerLevel level, final BlockPos firstPos, final BlockPos secondPos,
			final Object curve) {
		TrackBackends.graph().finalizeConnection(level, firstPos, secondPos, curve);
	}

	public static void finalizeTrackBlockEntity(final ServerLevel level, final BlockPos pos, final BlockState state) {
		// Settle after a short delay of 10 ticks
		ServerTickHandler.scheduleDelayed(() -> settleTrackBlockEntity(level, pos, state), 10);
	}

	public enum NameAttemptOutcome {
		ACCEPTED,
		WRONG_BLOCK,
		RETRY,
		EXHAUSTED
	}

	/**
	 * A loaded block entity of the wrong type fails at once, whatever the attempt count; otherwise
	 * acceptance needs all four flags. Attempts count from 0: with maxAttempts 3, failing attempts
	 * 0 and 1 retry and attempt 2 is exhausted. A maxAttempts of 1 or less is exhausted
	 * immediately.
	 */
	public static NameAttemptOutcome decideNameAttempt(final boolean chunkLoaded,
			final boolean blockEntityPresent, final boolean isStationBlockEntity,
			final boolean nameAccepted, final int attempt, final int maxAttempts) {
		if (chunkLoaded && blockEntityPresent && !isStationBlockEntity) {
			return NameAttemptOutcome.WRONG_BLOCK;
		}
		if (chunkLoaded && blockEntityPresent && isStationBlockEntity && nameAccepted) {
			return NameAttemptOutcome.ACCEPTED;
		}
		return attempt < maxAttempts - 1 ? NameAttemptOutcome.RETRY : NameAttemptOutcome.EXHAUSTED;
	}

	public static void finalizeStationName(final ServerLevel level, final BlockPos stationPos,
			final String stationName) {
		TrackBackends.stations().finalizeStationName(level, stationPos, stationName);
	}

	private static void settleTrackBlockEntity(final ServerLevel level, final BlockPos pos, final BlockState state) {
		// Runs from a scheduled tick callback, so runtime errors are logged by message only
		// instead of propagating.
		try {
			final LevelChunk chunk = ChunkCoordinateUtil.getLoadedChunk(level, pos);
			if (chunk == null) {
				LOGGER.warn("[RailwaysUntold/SegmentFinalizer] Chunk not loaded at {}, cannot settle block entity", pos);
				return;
			}

			final BlockState currentState = chunk.getBlockState(pos);
			// Returns silently if the block was replaced during the delay or no longer has a block
			// entity.
			if (!currentState.is(state.getBlock()) || !currentState.hasBlockEntity()) {
				return;
			}

			if (chunk.getBlockEntity(pos) == null) {
				if (!(currentState.getBlock() instanceof EntityBlock entityBlock)) {
					return;
				}
				final BlockEntity blockEntity = entityBlock.newBlockEntity(pos, currentState);
				if (blockEntity == null) {
					LOGGER.warn("[RailwaysUntold/SegmentFinalizer] Block entity creation returned null at {}", pos);
					return;
				}
				chunk.setBlockEntity(blockEntity);
				// Marks the chunk unsaved so the newly attached block entity is written out with
				// it.
				chunk.setUnsaved(true);
			}

			// Sends the block update even when the block entity already existed, with air as the
			// previous state and flags 3.
			level.sendBlockUpdated(pos, Blocks.AIR.defaultBlockState(), currentState, 3);
		} catch (final RuntimeException e) {
			LOGGER.error("[RailwaysUntold/SegmentFinalizer] Error settling block entity at {}: {}", pos, e.getMessage());
		}
	}
}
