// Stand-in for NeoForge's IEventBus: hands posted events to listeners of their type.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(event -> {
            if (type.isInstance(event)) listener.accept(type.cast(event));
        });
    }

    /**
     * Calls every listener in the order added, with none of NeoForge's priorities or cancellation.
     */
    public <T extends Event> T post(T event) {
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }
}
