// Stand-in for Architectury's ClientTickEvent. Holds only what Railways Untold calls.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.client.Minecraft;

/** Client ticks, fired by the client's tick loop. */
public interface ClientTickEvent {
    /** At the end of each client tick. */
    Event<Client> CLIENT_POST = EventFactory.of(listeners -> client -> {
        for (Client listener : listeners) listener.tick(client);
    });

    @FunctionalInterface
    interface Client {
        void tick(Minecraft instance);
    }
}
