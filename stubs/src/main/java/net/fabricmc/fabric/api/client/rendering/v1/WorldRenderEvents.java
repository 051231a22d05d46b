// Stand-in for Fabric API's WorldRenderEvents. Holds only what Railways Untold calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Hooks into the drawing of the world, fired by the client once per frame. */
public final class WorldRenderEvents {
    /** After translucent terrain and entities are drawn. */
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(
            AfterTranslucent.class, listeners -> context -> {
                for (AfterTranslucent listener : listeners) listener.afterTranslucent(context);
            });

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
