// Stand-in for Architectury's ClientRawInputEvent. Holds only what Railways Untold calls.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.client.Minecraft;

/** Raw keyboard input on the client, fired for every key press, repeat and release. */
public interface ClientRawInputEvent {
    /** A key changed state; the first listener that interrupts keeps the key from the game (and later listeners). */
    Event<KeyPressed> KEY_PRESSED = EventFactory.of(listeners -> (client, keyCode, scanCode, action, modifiers) -> {
        for (KeyPressed listener : listeners) {
            EventResult result = listener.keyPressed(client, keyCode, scanCode, action, modifiers);
            if (result.interruptsFurtherEvaluation()) return result;
        }
        return EventResult.pass();
    });

    @FunctionalInterface
    interface KeyPressed {
        EventResult keyPressed(Minecraft client, int keyCode, int scanCode, int action, int modifiers);
    }
}
