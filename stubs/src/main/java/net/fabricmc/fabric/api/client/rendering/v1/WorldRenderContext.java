// Stand-in for Fabric API's WorldRenderContext. Holds only what Railways Untold calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

/** What a world-render hook is given: the pose stack of the frame and the camera it is drawn from. */
public interface WorldRenderContext {
    PoseStack matrixStack();

    Camera camera();
}
