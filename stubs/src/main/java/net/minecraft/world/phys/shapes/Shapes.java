// Stand-in for Minecraft's Shapes: makes and joins VoxelShapes. Holds only what Railways Untold calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /**
     * Only concatenates the boxes, while Minecraft's Shapes.or merges the shapes into one combined
     * shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) boxes.addAll(s.toAabbs());
        return new VoxelShape(boxes);
    }
}
