package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.worldgen.placement.placer.NbtSchematicLoader;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry helpers for bridge decks: heading classification, the diagonal variant of a
 * schematic id, schematic periods and rotations relative to an east-facing authoring.
 */
final class BridgeGeometry {

    /** A heading is diagonal when both horizontal components exceed sin(22.5°) of its length. */
    private static final double DIAGONAL_COMPONENT = Math.sin(Math.toRadians(22.5));

    /** Suffix inserted before the file extension to name a schematic's diagonal variant. */
    static final String DIAGONAL_SUFFIX = "_diagonal";

    private BridgeGeometry() {
    }

    static boolean isDiagonalHeading(Vec3 tangent) {
        double len = Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);
        if (len < 1e-6) return false;
        return Math.abs(tangent.x) / len > DIAGONAL_COMPONENT && Math.abs(tangent.z) / len > DIAGONAL_COMPONENT;
    }

    /** {@code ns:path/name.nbt} becomes {@code ns:path/name_diagonal.nbt}. */
    static ResourceLocation diagVariant(ResourceLocation id) {
        String path = id.getPath();
        int dot = path.lastIndexOf('.');
        String variant = dot > path.lastIndexOf('/')
                ? path.substring(0, dot) + DIAGONAL_SUFFIX + path.substring(dot)
                : path + DIAGONAL_SUFFIX;
        return new ResourceLocation(id.getNamespace(), variant);
    }

    /** Rows between two diagonal railing post pairs: the diagonal schematic's length along X. */
    static int diagRailingPeriod(NbtSchematicLoader.LoadedSchematic diagonal) {
        return Math.max(1, diagonal.getWidth());
    }

    /** The first non-air block of a schematic (Y, then Z, then X order), or null when it is empty. */
    @Nullable
    static BlockState firstNonAir(NbtSchematicLoader.LoadedSchematic schematic) {
        for (int y = 0; y < schematic.getHeight(); y++) {
            for (int z = 0; z < schematic.getLength(); z++) {
                for (int x = 0; x < schematic.getWidth(); x++) {
                    BlockState state = schematic.getBlock(x, y, z);
                    if (!state.isAir()) return state;
                }
            }
        }
        return null;
    }

    /** Rotation that turns a schematic authored facing east to face {@code dir}. */
    static Rotation rotationFromEast(Direction dir) {
        return switch (dir) {
            case SOUTH -> Rotation.CLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_180;
            case NORTH -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** Horizontal unit vector perpendicular to {@code tangent} (to its right), or +Z for a vertical tangent. */
    static Vec3 perpendicular(Vec3 tangent) {
        double len = Math.sqrt(tangent.x * tangent.x + tangent.z * tangent.z);
        if (len < 1e-6) return new Vec3(0, 0, 1);
        return new Vec3(-tangent.z / len, 0, tangent.x / len);
    }
}
