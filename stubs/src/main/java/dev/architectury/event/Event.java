// Stand-in for Architectury's Event. Holds only what Railways Untold (and its stand-in host) calls.
package dev.architectury.event;

/** An event: listeners register; whoever fires it calls {@link #invoker()}, which calls the listeners in order. */
public interface Event<T> {
    T invoker();

    void register(T listener);
}
