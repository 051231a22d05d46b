// Stand-in for Architectury's ClientPlayerEvent. Holds only what Railways Untold calls.
package dev.architectury.event.events.client;

import javax.annotation.Nullable;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.client.player.LocalPlayer;

/** Client-side player events, fired by the client. */
public interface ClientPlayerEvent {
    /** The client's player has left the world (disconnected). */
    Event<ClientPlayerQuit> CLIENT_PLAYER_QUIT = EventFactory.of(listeners -> player -> {
        for (ClientPlayerQuit listener : listeners) listener.quit(player);
    });

    @FunctionalInterface
    interface ClientPlayerQuit {
        void quit(@Nullable LocalPlayer player);
    }
}
