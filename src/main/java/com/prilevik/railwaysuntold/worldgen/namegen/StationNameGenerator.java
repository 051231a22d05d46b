/*
 * Keeps one per-level record of station names given out, stored in the level's saved data under
 * its own name. `generateName` draws up to 32 random root-plus-ending names: the first 16 plain,
 * the last 16 with a prefix. If all of them are taken it appends the lowest free number. Each name
 * returned is added to the set and the data is marked dirty, so `save` writes the set and `load`
 * restores it.
 */
package com.prilevik.railwaysuntold.worldgen.namegen;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Generates station names that are unique per level. Names are built from a root and an ending
 * (optionally with a prefix); the names given out are saved under {@link NameGenNbtKeys#USED_NAMES}.
 */
public class StationNameGenerator extends SavedData {
    private static final String DATA_NAME = "railwaysuntold_station_names";
    private static final int MAX_ATTEMPTS = 32;

    /**
     * Gives 24 × 16 = 384 plain names, and 6 prefixes make 2304 prefixed ones.
     */
    private static final List<String> ROOTS = List.of(
        "Ash", "Bram", "Cole", "Dun", "Elm", "Fern", "Glen", "Hart", "Ivy", "Kings", "Lang", "Mill",
        "North", "Oak", "Pen", "Red", "Stone", "Thorn", "Wick", "Wood", "Brook", "Cliff", "Hazel", "Marsh");
    private static final List<String> ENDINGS = List.of(
        "ford", "bury", "ton", "field", "wick", "ham", "stead", "moor", "dale", "well", "gate", "worth",
        "by", "holm", "ley", "mouth");
    private static final List<String> PREFIXES = List.of("Upper ", "Lower ", "Great ", "Little ", "East ", "West ");

    /**
     * Insertion order is kept, so names are saved in the order given out; a repeated name in saved
     * data loads once.
     */
    private final Set<String> usedNames = new LinkedHashSet<>();

    public static StationNameGenerator get(ServerLevel level) {
        // Saved names are loaded through `load` when present; otherwise the set starts empty.
        return level.getDataStorage().computeIfAbsent(StationNameGenerator::load, StationNameGenerator::new, DATA_NAME);
    }

    /** A name no station of this level has yet; it is recorded as used. */
    public synchronized String generateName(ServerLevel level, BlockPos pos, RandomSource random) {
        String name = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS && name == null; attempt++) {
            String candidate = ROOTS.get(random.nextInt(ROOTS.size())) + ENDINGS.get(random.nextInt(ENDINGS.size()));
            // Attempts 0–15 give names such as "Oakley", and attempts 16–31 give names such as
            // "Upper Oakley".
            if (attempt >= MAX_ATTEMPTS / 2) {
                candidate = PREFIXES.get(random.nextInt(PREFIXES.size())) + candidate;
            }
            if (!usedNames.contains(candidate)) {
                name = candidate;
            }
        }
        if (name == null) {
            // The base is drawn fresh and may itself be used already. If "Oakley 2" is taken, the
            // result is "Oakley 3".
            String base = ROOTS.get(random.nextInt(ROOTS.size())) + ENDINGS.get(random.nextInt(ENDINGS.size()));
            int n = 2;
            while (usedNames.contains(base + " " + n)) {
                n++;
            }
            name = base + " " + n;
        }
        usedNames.add(name);
        // Without this the storage has no reason to write the new name, and it could be handed out
        // again after a reload.
        setDirty();
        return name;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag) {
        ListTag names = new ListTag();
        for (String name : usedNames) {
            names.add(StringTag.valueOf(name));
        }
        tag.put(NameGenNbtKeys.USED_NAMES, names);
        return tag;
    }

    public static StationNameGenerator load(CompoundTag tag) {
        StationNameGenerator generator = new StationNameGenerator();
        // A missing list reads as empty, so the generator then starts with no used names.
        ListTag names = tag.getList(NameGenNbtKeys.USED_NAMES, Tag.TAG_STRING);
        for (int i = 0; i < names.size(); i++) {
            generator.usedNames.add(names.getString(i));
        }
        return generator;
    }
}
