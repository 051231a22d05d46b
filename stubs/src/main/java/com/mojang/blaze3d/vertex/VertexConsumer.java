// Stand-in for Blaze3D's VertexConsumer: takes vertices for a buffer (nothing draws them). Holds only what Railways Untold calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer vertex(double x, double y, double z);

    /** A vertex transformed by the matrix. */
    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector4f v = matrix.transform(new org.joml.Vector4f(x, y, z, 1f));
        return vertex(v.x(), v.y(), v.z());
    }

    VertexConsumer color(float r, float g, float b, float a);

    VertexConsumer normal(float x, float y, float z);

    void endVertex();
}
