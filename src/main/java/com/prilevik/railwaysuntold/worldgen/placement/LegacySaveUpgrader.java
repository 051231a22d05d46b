/*
 * Converts a rail-placement save tag from the older flat layout, which has no version marker, into
 * the versioned layout. upgradeIfNeeded copies the top-level fields and passes each entry of the
 * heads list through upgradeHead. upgradeHead renames keys, packs separate X/Y/Z ints into
 * three-int arrays, decodes packed long positions, and groups related fields into nested
 * compounds. Absent integer and boolean keys read as 0 or false, so they are written as those
 * defaults rather than skipped.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class LegacySaveUpgrader {

	public static final String DATA_VERSION_KEY = "dataVersion";
	/**
	 * Version stamped on every upgraded tag. Any tag that already carries the key, whatever its
	 * value, is returned unchanged by upgradeIfNeeded.
	 */
	public static final int DATA_VERSION = 1;

	private LegacySaveUpgrader() {
	}

	/**
	 * Builds a fresh tag rather than editing root, so the legacy tag is left as it was. A legacy
	 * save without nextHeadNumber gets 1, and one without heads gets an empty list, so callers can
	 * always read both keys.
	 */
	public static CompoundTag upgradeIfNeeded(final CompoundTag root) {
		if (root.contains(DATA_VERSION_KEY)) return root;

		final CompoundTag upgraded = new CompoundTag();
		upgraded.putInt(DATA_VERSION_KEY, DATA_VERSION);
		upgraded.putBoolean("initiated", root.getBoolean("initiated"));
		// Unlike most fields, this one stays absent when the legacy tag lacks it instead of
		// defaulting to 0.
		if (root.contains("initialTrackDirection")) {
			upgraded.putInt("initialTrackDirection", root.getInt("initialTrackDirection"));
		}
		upgraded.putInt("nextHeadNumber", root.contains("nextHeadNumber") ? root.getInt("nextHeadNumber") : 1);

		final ListTag heads = new ListTag();
		if (root.contains("heads", Tag.TAG_LIST)) {
			final ListTag legacyHeads = root.getList("heads", Tag.TAG_COMPOUND);
			for (int i = 0; i < legacyHeads.size(); i++) {
				heads.add(upgradeHead(legacyHeads.getCompound(i)));
			}
		}
		upgraded.put("heads", heads);
		return upgraded;
	}

	private static CompoundTag upgradeHead(final CompoundTag old) {
		final CompoundTag head = new CompoundTag();
		copyTag(old, "headId", head, "headId");
		copyTag(old, "parentHeadId", head, "parentHeadId");
		head.putInt("headNumber", old.getInt("headNumber"));
		head.putInt("branchDepth", old.getInt("branchDepth"));
		head.putIntArray("pos", new int[] { old.getInt("posX"), old.getInt("posY"), old.getInt("posZ") });
		final int direction = old.getInt("direction");
		head.putInt("dir", direction);
		// Old saves without initialDirection take the current direction, so a head with direction
		// 2 gets initialDir 2.
		head.putInt("initialDir", old.contains("initialDirection") ? old.getInt("initialDirection") : direction);
		head.putBoolean("complete", old.getBoolean("complete"));
		head.putInt("blocksSinceLastCurve", old.getInt("blocksSinceLastCurve"));
		// The two most recent curve directions move from numbered keys to named ones: 1 maps to
		// prevCurveDir and 2 maps to priorCurveDir.
		head.putInt("prevCurveDir", old.getInt("lastCurveDirection1"));
		head.putInt("priorCurveDir", old.getInt("lastCurveDirection2"));
		head.putBoolean("emergencyCurve", old.getBoolean("lastPlacementWasEmergencyCurve"));
		head.putInt("blocksSinceLastBranch", old.getInt("blocksSinceLastBranch"));

		// Legacy children are stored as childBranch_0 to childBranch_(n-1) with a separate count.
		// A missing index is skipped, so with a count of 3 and childBranch_1 absent, the list
		// holds two ids.
		final ListTag children = new ListTag();
		final int childCount = old.getInt("childBranchCount");
		for (int i = 0; i < childCount; i++) {
			final Tag child = old.get("childBranch_" + i);
			if (child != null) children.add(child.copy());
		}
		head.put("childBranchIds", children);
		// These legacy positions are packed BlockPos longs and are unpacked into X/Y/Z arrays,
		// matching pos.
		if (old.contains("branchOriginPos")) {
			head.putIntArray("branchOriginPos", packedPosToArray(old.getLong("branchOriginPos")));
		}
		if (old.contains("parentTrackDirection")) {
			head.putInt("parentTrackDir", old.getInt("parentTrackDirection"));
		}

		copyTag(old, "targetVillageId", head, "targetVillageId");
		if (old.contains("targetVillageCenterX")) {
			head.putIntArray("targetVillageCenter", new int[] {
					old.getInt("targetVillageCenterX"),
					old.getInt("targetVillageCenterY"),
					old.getInt("targetVillageCenterZ") });
		}
		head.putInt("initialDistanceToVillage", old.getInt("initialDistanceToVillage"));
		head.putBoolean("hasReachedVillage", old.getBoolean("hasReachedVillage"));
		head.putInt("villageDeferCount", old.getInt("villageDeferCount"));
		head.putBoolean("villageConfirmed", old.getBoolean("villageConfirmed"));
		head.putBoolean("stationPlaced", old.getBoolean("stationPlaced"));

		if (old.contains("approachWaypoint")) {
			head.putIntArray("approachWaypoint", packedPosToArray(old.getLong("approachWaypoint")));
		}
		if (old.contains("explorationTarget")) {
			head.putIntArray("explorationTarget", packedPosToArray(old.getLong("explorationTarget")));
		}
		if (old.contains("locked_station_plan")) {
			final int[] plan = old.getIntArray("locked_station_plan");
			// Only the arrival position (entries 0-2) and direction (entry 3) carry over. An array
			// shorter than 14 entries is dropped, and no plan is written.
			if (plan.length >= 14) {
				final CompoundTag planTag = new CompoundTag();
				planTag.putIntArray("arrivalPos", new int[] { plan[0], plan[1], plan[2] });
				planTag.putInt("arrivalDir", plan[3]);
				head.put("lockedStationPlan", planTag);
			}
		}
		if (old.contains("layoutTotalBounds") && old.contains("layoutChunkBounds")) {
			final int[] total = old.getIntArray("layoutTotalBounds");
			final int[] chunk = old.getIntArray("layoutChunkBounds");
			// Both arrays must have their exact legacy lengths, or no bounds are written. The
			// total array is min XYZ followed by max XYZ, while the chunk array alternates min and
			// max per axis: minX, maxX, minZ, maxZ.
			if (total.length == 6 && chunk.length == 4) {
				final CompoundTag bounds = new CompoundTag();
				bounds.putInt("minX", total[0]);
				bounds.putInt("minY", total[1]);
				bounds.putInt("minZ", total[2]);
				bounds.putInt("maxX", total[3]);
				bounds.putInt("maxY", total[4]);
				bounds.putInt("maxZ", total[5]);
				bounds.putInt("minChunkX", chunk[0]);
				bounds.putInt("maxChunkX", chunk[1]);
				bounds.putInt("minChunkZ", chunk[2]);
				bounds.putInt("maxChunkZ", chunk[3]);
				head.put("layoutBounds", bounds);
			}
		}
		final boolean runwayConfirmed = old.getBoolean("runwayConfirmed");
		head.putBoolean("runwayConfirmed", runwayConfirmed);
		// The zone needs both a confirmed runway and a station position. Its other runway keys are
		// read with defaults, so a missing track start decodes from 0 to position 0,0,0.
		if (runwayConfirmed && old.contains("runwayStationPos")) {
			final CompoundTag zone = new CompoundTag();
			zone.putIntArray("stationPos", packedPosToArray(old.getLong("runwayStationPos")));
			zone.putInt("trackDir", old.getInt("runwayTrackDir"));
			zone.putInt("approachDir", old.getInt("runwayApproachDir"));
			zone.putIntArray("trackStart", packedPosToArray(old.getLong("runwayTrackStart")));
			zone.putIntArray("trackEnd", packedPosToArray(old.getLong("runwayTrackEnd")));
			head.put("runwayZone", zone);
		}

		head.putBoolean("paused", old.getBoolean("paused"));
		head.putLong("pausedAtTime", old.getLong("pausedAtTime"));
		head.putInt("torchPlacementOffset", old.getInt("torchPlacementOffset"));
		head.putInt("blocksSinceLastEvent", old.getInt("blocksSinceLastEvent"));
		if (old.contains("diagonalHeading")) head.putString("diagonalHeading", old.getString("diagonalHeading"));
		return head;
	}

	private static int[] packedPosToArray(final long packed) {
		final BlockPos pos = BlockPos.of(packed);
		return new int[] { pos.getX(), pos.getY(), pos.getZ() };
	}

	/**
	 * Copies a tag under a possibly new key and skips absent keys. The copy keeps the new tree
	 * from sharing tag objects with the legacy one.
	 */
	private static void copyTag(final CompoundTag from, final String key, final CompoundTag to, final String newKey) {
		final Tag tag = from.get(key);
		if (tag != null) to.put(newKey, tag.copy());
	}
}
