package com.prilevik.railwaysuntold.mixin;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.BezierCollisionCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects into TrackBlockEntity so that, whenever Create manages the fake tracks
 * along a bezier connection, the collision shapes in
 * {@link BezierCollisionCache} are populated or cleared as well.
 */
@Mixin(value = TrackBlockEntity.class, remap = false)
public class TrackBlockEntityMixin {

    /**
     * Runs at HEAD and never cancels, so Create's own fake-track handling still follows.
     */
    @Inject(method = "manageFakeTracksAlong", at = @At("HEAD"))
    private void railwaysuntold$manageBezierCollision(
            BezierConnection bc, boolean remove, CallbackInfo ci) {
        // When solid collision is off, the cache is neither filled nor cleared, and entries added
        // while it was on stay.
        if (!RailwaysUntoldConfig.isSolidTrackCollisionEnabled()) return;

        // remove=true drops this connection's shapes; false adds them.
        if (remove) {
            BezierCollisionCache.clearFromBezier(bc);
        } else {
            BezierCollisionCache.populateFromBezier(bc);
        }
    }
}
