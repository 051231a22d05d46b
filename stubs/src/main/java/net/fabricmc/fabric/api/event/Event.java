// Stand-in for Fabric API's Event. Holds only what Railways Untold (and its stand-in host) calls.
package net.fabricmc.fabric.api.event;

/**
 * An event: listeners register; whoever fires it calls {@link #invoker()}, which calls every
 * listener in registration order.
 */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
