package com.prilevik.railwaysuntold.worldgen.network;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.slf4j.Logger;

/**
 * One planned line between two villages - an edge of the {@link RailNetwork}.
 *
 * <p>The endpoints are stored in canonical order (a <= b by UUID comparison) so a link is
 * direction-agnostic: {@code (A,B)} and {@code (B,A)} are the same single entry.
 *
 * <p>Status and owner change through {@link #withStatus}, which returns an updated copy.
 */
public record RailLink(UUID a, UUID b, RailLink.LinkStatus status, Optional<UUID> builtByHead) {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Lifecycle of a planned line. */
    public enum LinkStatus {
        /** Planned between two villages; not yet being built. */
        PLANNED,
        /** An expansion head is currently laying this line. */
        BUILDING,
        /** Line is laid. */
        BUILT,
        /** Build was started but given up. */
        ABANDONED;

        /**
         * Tolerant on-disk codec. A status is serialized as its enum name and read back as a plain
         * string mapped via {@link #fromName}, which falls back to {@code PLANNED} instead of throwing.
         */
        public static final Codec<LinkStatus> CODEC =
                Codec.STRING.xmap(LinkStatus::fromName, Enum::name);

        /**
         * Unknown names fall back to PLANNED so a save written with a status this enum no longer
         * has still loads. The original status is lost and the next save writes PLANNED.
         */
        private static LinkStatus fromName(String name) {
            try {
                return LinkStatus.valueOf(name);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("[GRAPH-SAVE] Dropping unknown link status '{}' -> PLANNED", name);
                return PLANNED;
            }
        }
    }

    /** Canonical constructor: normalizes endpoint order so a link is direction-agnostic. */
    public RailLink {
        // UUID order compares the most significant 64 bits first, then the least significant, both
        // signed. A null endpoint throws here.
        if (a.compareTo(b) > 0) {
            UUID swap = a;
            a = b;
            b = swap;
        }
    }

    /** Convenience for a freshly planned (never built yet) link. */
    public RailLink(UUID a, UUID b) {
        this(a, b, LinkStatus.PLANNED, Optional.empty());
    }

    /**
     * Decoding goes through the canonical constructor, so a save with a and b reversed still
     * yields the normalized link.
     */
    public static final Codec<RailLink> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("a").forGetter(RailLink::a),
        UUIDUtil.CODEC.fieldOf("b").forGetter(RailLink::b),
        LinkStatus.CODEC.optionalFieldOf("status", LinkStatus.PLANNED).forGetter(RailLink::status),
        UUIDUtil.CODEC.optionalFieldOf("builtBy").forGetter(RailLink::builtByHead)
    ).apply(i, RailLink::new));  // route through the canonical ctor to re-normalize

    /** True if this is a self-link (a village tied to itself). */
    public boolean isSelfLink() {
        return a.equals(b);
    }

    /** True if either endpoint is the given village. */
    public boolean touches(UUID villageId) {
        return a.equals(villageId) || b.equals(villageId);
    }

    /** The endpoint that isn't {@code villageId}. Returns {@code a} if {@code villageId} isn't an endpoint. */
    public UUID other(UUID villageId) {
        // For a self-link both endpoints are equal, so this returns the same village.
        return a.equals(villageId) ? b : a;
    }

    /** Returns a copy of this link with an updated status + owner. */
    public RailLink withStatus(LinkStatus newStatus, Optional<UUID> newBuiltByHead) {
        // The endpoints are already ordered, so the constructor never swaps here.
        return new RailLink(a, b, newStatus, newBuiltByHead);
    }

    /**
     * Status and builder are ignored. Two links that differ only in lifecycle are equal, so a set
     * or map keyed by links holds one entry per endpoint pair.
     */
    @Override
    public boolean equals(Object o) {
        // Links are canonicalized (a<=b), so the endpoint pair alone identifies the link.
        return o instanceof RailLink other && a.equals(other.a) && b.equals(other.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
