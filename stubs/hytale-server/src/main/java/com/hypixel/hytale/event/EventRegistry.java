// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A plug-in's view of the {@link EventBus}: what it registers is removed when it shuts down. */
public class EventRegistry {
    private final EventBus bus;
    private final List<Runnable> unregister = new ArrayList<>();

    public EventRegistry(EventBus bus) {
        this.bus = bus;
    }

    /** Events dispatched without a key. */
    public <E> void register(Class<? super E> eventClass, Consumer<E> listener) {
        unregister.add(bus.register(eventClass, EventPriority.NORMAL, false, null, listener));
    }

    /** Events dispatched with a key equal to the given one. */
    public <K, E> void register(Class<? super E> eventClass, K key, Consumer<E> listener) {
        unregister.add(bus.register(eventClass, EventPriority.NORMAL, false, key, listener));
    }

    /** Events of the class whatever their key. */
    public <E> void registerGlobal(Class<? super E> eventClass, Consumer<E> listener) {
        registerGlobal(EventPriority.NORMAL, eventClass, listener);
    }

    public <E> void registerGlobal(EventPriority priority, Class<? super E> eventClass, Consumer<E> listener) {
        unregister.add(bus.register(eventClass, priority, true, null, listener));
    }

    /** Removes every listener registered through this registry. */
    public void shutdown() {
        unregister.forEach(Runnable::run);
        unregister.clear();
    }
}
