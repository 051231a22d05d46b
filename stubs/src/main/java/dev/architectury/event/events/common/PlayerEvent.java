// Stand-in for Architectury's PlayerEvent. Holds only what Railways Untold calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Server-side player events, fired by the server's player list. */
public interface PlayerEvent {
    /** A player has joined the server. */
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.of(listeners -> player -> {
        for (PlayerJoin listener : listeners) listener.join(player);
    });

    /** A player has moved to another dimension. */
    Event<ChangeDimension> CHANGE_DIMENSION = EventFactory.of(listeners -> (player, oldLevel, newLevel) -> {
        for (ChangeDimension listener : listeners) listener.change(player, oldLevel, newLevel);
    });

    @FunctionalInterface
    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    @FunctionalInterface
    interface ChangeDimension {
        void change(ServerPlayer player, ResourceKey<Level> oldLevel, ResourceKey<Level> newLevel);
    }
}
