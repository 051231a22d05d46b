// Stand-in for Architectury's EventResult. Holds only what Railways Untold (and its stand-in host) calls.
package dev.architectury.event;

/** A listener's answer. Railways Untold's listeners only pass the event on to the next listener. */
public final class EventResult {
    private static final EventResult PASS = new EventResult();

    private EventResult() {}

    public static EventResult pass() {
        return PASS;
    }

    /** Whether the listener stopped the event (never for a pass). */
    public boolean interruptsFurtherEvaluation() {
        return this != PASS;
    }
}
