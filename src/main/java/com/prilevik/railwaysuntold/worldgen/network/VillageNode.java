package com.prilevik.railwaysuntold.worldgen.network;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

import org.slf4j.Logger;

/**
 * One village node of the {@link RailNetwork}: its identity plus its persistent discovery state.
 *
 * <ul>
 *   <li>a node whose {@code center} is present - a discovered village;</li>
 *   <li>an <em>attempt-only</em> node ({@code center} empty) - a processing marker for a village
 *       that was attempted but not discovered.</li>
 * </ul>
 */
public record VillageNode(UUID id, Optional<BlockPos> center, String villageType,
                          Optional<AttemptedVillageTracker.AttemptReason> attemptReason) {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Wire codec. {@code attemptReason} is serialized as its enum name (or absent) via a plain string
     * and decoded tolerantly: an unknown reason is dropped with a warning while the node is kept.
     */
    public static final Codec<VillageNode> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("id").forGetter(VillageNode::id),
        BlockPos.CODEC.optionalFieldOf("center").forGetter(VillageNode::center),
        Codec.STRING.optionalFieldOf("type", "").forGetter(VillageNode::villageType),
        Codec.STRING.optionalFieldOf("attemptReason").forGetter(n ->
            n.attemptReason().map(Enum::name))
    ).apply(i, VillageNode::fromWire));

    /** Resolve a wire reason name back to the typed node field, dropping it (with a warn) if unknown. */
    private static VillageNode fromWire(UUID id, Optional<BlockPos> center, String type, Optional<String> reasonName) {
        // An unknown reason becomes empty while the node keeps its id, center and type. Removing a
        // reason constant therefore does not discard villages.
        return new VillageNode(id, center, type,
            reasonName.flatMap(name -> parseReason(id, name)));
    }

    private static Optional<AttemptedVillageTracker.AttemptReason> parseReason(UUID id, String name) {
        try {
            return Optional.of(AttemptedVillageTracker.AttemptReason.valueOf(name));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("[GRAPH-SAVE] Dropping unknown attempt reason '{}' on village {} (node kept)", name, id);
            return Optional.empty();
        }
    }

    /** A discovered village (no attempt marker yet). */
    public static VillageNode discovered(VillageInfo info) {
        return new VillageNode(info.villageId, Optional.of(info.center), info.villageType, Optional.empty());
    }

    /** An attempt-only marker for a village with no discovered center. */
    public static VillageNode attemptOnly(UUID id, AttemptedVillageTracker.AttemptReason reason) {
        return new VillageNode(id, Optional.empty(), "", Optional.of(reason));
    }

    /** True once a village has been discovered here (carries its center). */
    public boolean isDiscovered() {
        // Discovery depends only on the center. A node can be discovered and carry an attempt
        // marker at once.
        return center.isPresent();
    }

    /** Same node with a discovered center and type filled in. */
    public VillageNode withDiscovery(BlockPos newCenter, String newType) {
        // The existing attempt marker is kept, so discovering after an attempt loses neither.
        return new VillageNode(id, Optional.of(newCenter), newType, attemptReason);
    }

    /** Same node with an attempt marker filled in. */
    public VillageNode withAttempt(AttemptedVillageTracker.AttemptReason reason) {
        // The existing center and type are kept, so marking an attempt never undoes discovery.
        return new VillageNode(id, center, villageType, Optional.of(reason));
    }
}
