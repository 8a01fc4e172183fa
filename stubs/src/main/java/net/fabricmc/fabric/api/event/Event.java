// Stand-in for Fabric API's Event: registered listeners, called together through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** invokerFactory builds the invoker that calls every listener in the list it is given. */
    public Event(Function<List<T>, T> invokerFactory) {
        invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
