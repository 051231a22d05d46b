package com.prilevik.railwaysuntold.config;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The structure sets generated track does not steer around (config {@code structure_blacklist}):
 * underground or small structures that track may pass over or through.
 */
public final class StructureAvoidanceFilter {

    private static String cachedRaw;
    private static Set<String> cachedIds = Set.of();

    private StructureAvoidanceFilter() {}

    /** Whether the structure set {@code structureSetName} (e.g. "minecraft:mineshafts") is not avoided. */
    public static boolean isBlacklisted(String structureSetName) {
        if (structureSetName == null || structureSetName.isBlank()) {
            return false;
        }
        return blacklist().contains(normalize(structureSetName));
    }

    private static synchronized Set<String> blacklist() {
        String raw = RailwaysUntoldConfig.getStructureBlacklist();
        if (!raw.equals(cachedRaw)) {
            cachedIds = Stream.of(raw.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(StructureAvoidanceFilter::normalize)
                    .collect(Collectors.toUnmodifiableSet());
            cachedRaw = raw;
        }
        return cachedIds;
    }

    /** Lower case, with the "minecraft" namespace when none is given. */
    private static String normalize(String id) {
        String lower = id.trim().toLowerCase(Locale.ROOT);
        return lower.indexOf(':') >= 0 ? lower : "minecraft:" + lower;
    }
}
