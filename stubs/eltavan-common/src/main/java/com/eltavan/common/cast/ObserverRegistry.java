// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Observers of one event kind, called in registration order on the firing thread; a throwing one is logged. */
public final class ObserverRegistry<E> {

    private static final Logger LOG = Logger.getLogger(ObserverRegistry.class.getName());

    private final String name;
    private final List<Consumer<E>> observers = new CopyOnWriteArrayList<>();

    public ObserverRegistry(@Nonnull String name) {
        this.name = name;
    }

    public void register(@Nonnull Consumer<E> observer) {
        observers.add(observer);
    }

    public void fire(@Nonnull E event) {
        for (Consumer<E> o : observers) {
            try {
                o.accept(event);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, name + " observer failed", e);
            }
        }
    }
}
