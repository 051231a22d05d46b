// Stand-in for Fabric API's ServerTickEvents. Holds only what Railways Untold calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/** Server ticks, fired by the server's tick loop. */
public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
            listeners -> server -> {
                for (EndTick listener : listeners) listener.onEndTick(server);
            });

    static {
        // Fabric hooks the server's tick loop; so does this stand-in.
        MinecraftServer.END_TICK_HOOKS.add(server -> END_SERVER_TICK.invoker().onEndTick(server));
    }

    private ServerTickEvents() {}

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
