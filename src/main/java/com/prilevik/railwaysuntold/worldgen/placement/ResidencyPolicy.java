/*
 * Declares what the rail-generation loop asks of a chunk residency strategy: whether generation
 * may run, which heads are active, corridor sizes, a chunk budget, and a hook for reported chunk
 * requests.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import java.util.Set;
import java.util.UUID;

public interface ResidencyPolicy {

	boolean generationAllowed();

	Set<UUID> activeWindow();

	int corridorAhead();

	int corridorLateral();

	long chunkBudgetRemaining();

	boolean mayHeadRun(UUID headId);

	void onChunksRequested(int chunkCount);

	/**
	 * Throws when ahead plus lateral exceeds the release distance, while equality passes: 4 and 3
	 * fit a distance of 7 but not 6.
	 */
	static void checkCorridorInvariant(final int corridorAhead, final int corridorLateral,
			final int releaseDistance) {
		if (corridorAhead + corridorLateral > releaseDistance) {
			throw new IllegalStateException("Corridor exceeds the release sweep: CORRIDOR_AHEAD_CHUNKS ("
					+ corridorAhead + ") + CORRIDOR_LATERAL_CHUNKS (" + corridorLateral
					+ ") > CHUNK_RELEASE_DISTANCE (" + releaseDistance
					+ "). The corridor's far corner would be swept the moment it is ticketed. Widen "
					+ "CHUNK_RELEASE_DISTANCE (it must also cover the longest segment span - it scales "
					+ "with the bridge cap) or shrink the corridor.");
		}
	}
}
