// Stand-in for Minecraft's StructureStart: a structure placed from its start chunk, with its pieces and their
// joint bounding box. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    @Nullable
    private final BoundingBox boundingBox;

    /**
     * This stub fixes the joint box here, from the pieces' boxes as they are now. Minecraft works
     * it out on first request and widens it for terrain adaptation.
     */
    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
        BoundingBox box = null;
        for (StructurePiece p : pieces) {
            BoundingBox b = p.getBoundingBox();
            box = box == null ? new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()) : box.encapsulate(b);
        }
        this.boundingBox = box;
    }

    public boolean isValid() { return !pieces.isEmpty(); }

    public Structure getStructure() { return structure; }

    public ChunkPos getChunkPos() { return chunkPos; }

    public List<StructurePiece> getPieces() { return pieces; }

    public BoundingBox getBoundingBox() {
        if (boundingBox == null) throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        return boundingBox;
    }

    @Override
    public String toString() { return "StructureStart[" + chunkPos + ", " + boundingBox + "]"; }
}
