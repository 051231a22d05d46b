// Stand-in for Minecraft's MultiBufferSource: vertex buffers by render type. The buffer source counts the vertices
// each type got until endBatch hands them on (there is no GPU). Holds only what Railways Untold calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> pending = new HashMap<>();
        private int vertsDrawn;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            int[] count = pending.computeIfAbsent(type, t -> new int[1]);
            return new VertexConsumer() {
                @Override public VertexConsumer vertex(double x, double y, double z) { return this; }
                @Override public VertexConsumer color(float r, float g, float b, float a) { return this; }
                @Override public VertexConsumer normal(float x, float y, float z) { return this; }
                @Override public void endVertex() { count[0]++; }
            };
        }

        /** Ends every pending batch. */
        public void endBatch() {
            pending.values().forEach(c -> vertsDrawn += c[0]);
            pending.clear();
        }

        public void endBatch(RenderType type) {
            int[] c = pending.remove(type);
            if (c != null) vertsDrawn += c[0];
        }

        /** Vertices of ended batches so far. */
        public int getVerticesDrawn() { return vertsDrawn; }
    }
}
