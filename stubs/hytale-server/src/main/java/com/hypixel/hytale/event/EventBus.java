// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Listeners by event class, priority and key. A listener registered for a class also receives
 * its subclasses. An unkeyed listener hears events dispatched with no key; a keyed one those
 * dispatched with an equal key; a global one every dispatch. Listeners run in priority order, then
 * in the order they were registered; a listener that throws is reported and the others still run.
 */
public class EventBus {

    private record Listener(Class<?> eventClass, EventPriority priority, boolean global, Object key,
                            Consumer<Object> consumer, long seq) {
        boolean accepts(Class<?> dispatched, Object dispatchKey) {
            if (!eventClass.isAssignableFrom(dispatched)) return false;
            return global || Objects.equals(key, dispatchKey);
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long seq;

    @SuppressWarnings("unchecked")
    public synchronized Runnable register(Class<?> eventClass, EventPriority priority, boolean global, Object key,
                                          Consumer<?> consumer) {
        Listener l = new Listener(eventClass, priority, global, key, (Consumer<Object>) consumer, seq++);
        listeners.add(l);
        return () -> listeners.remove(l);
    }

    public <E> IEventDispatcher<E, E> dispatchFor(Class<? super E> eventClass) {
        return dispatchFor(eventClass, null);
    }

    public <E> IEventDispatcher<E, E> dispatchFor(Class<? super E> eventClass, Object key) {
        return new IEventDispatcher<>() {
            @Override
            public boolean hasListener() {
                for (Listener l : listeners) if (l.accepts(eventClass, key)) return true;
                return false;
            }

            @Override
            public E dispatch(E event) {
                List<Listener> matching = new ArrayList<>();
                for (Listener l : listeners) if (l.accepts(event.getClass(), key)) matching.add(l);
                matching.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::seq));
                for (Listener l : matching) {
                    try {
                        l.consumer().accept(event);
                    } catch (Throwable t) {
                        // One failing listener does not keep the event from the others.
                        System.err.println("[EventBus] listener of " + event.getClass().getSimpleName() + " failed: " + t);
                        t.printStackTrace();
                    }
                }
                return event;
            }
        };
    }
}
