package com.prilevik.railwaysuntold.worldgen.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/**
 * One station of the {@link RailNetwork}: its footprint, the village it serves (if any) and its name
 * once one is given. The id is derived from the footprint, so registering the same footprint twice
 * yields the same node.
 */
public record StationNode(UUID id, BlockPos minCorner, BlockPos maxCorner, Optional<UUID> villageId,
                          Optional<String> name) {

    public static final Codec<StationNode> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("id").forGetter(StationNode::id),
        BlockPos.CODEC.fieldOf("min").forGetter(StationNode::minCorner),
        BlockPos.CODEC.fieldOf("max").forGetter(StationNode::maxCorner),
        UUIDUtil.CODEC.optionalFieldOf("village").forGetter(StationNode::villageId),
        Codec.STRING.optionalFieldOf("name").forGetter(StationNode::name)
    ).apply(i, StationNode::new));

    /** The node for a footprint, its id derived from the corners. */
    public static StationNode of(BlockPos minCorner, BlockPos maxCorner, Optional<UUID> villageId) {
        String key = "station:" + minCorner.asLong() + ":" + maxCorner.asLong();
        return new StationNode(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)),
            minCorner, maxCorner, villageId, Optional.empty());
    }

    /** True if {@code pos} lies within the footprint on X and Z. */
    public boolean containsHorizontally(BlockPos pos) {
        return pos.getX() >= minCorner.getX() && pos.getX() <= maxCorner.getX()
            && pos.getZ() >= minCorner.getZ() && pos.getZ() <= maxCorner.getZ();
    }

    /** Same node carrying a name. */
    public StationNode withName(String newName) {
        return new StationNode(id, minCorner, maxCorner, villageId, Optional.of(newName));
    }
}
