package com.prilevik.railwaysuntold.safetyzone.client;

import dev.architectury.event.events.client.ClientPlayerEvent;

/**
 * Client-side cleanup events for safety zone system.
 */
public class SafetyZoneClientEvents {

    /**
     * Register client events.
     */
    public static void register() {
        // Clear cache on disconnect
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> {
            // Clear both the zones and any half-made selection so neither carries into the next
            // session.
            SafetyZoneClientCache.clear();
            SafetyZonerHandler.getInstance().discard();
        });
    }
}
