// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.route;

/**
 * A place in the shared UI vocabulary that a click, an NPC or a command can open. Each concrete
 * subclass is one {@link DestinationType}, registered in {@link Destinations}; its fields are the
 * arguments of the screen it opens.
 */
public abstract class Destination {

    protected Destination() {
    }

    @Override
    public String toString() {
        String id = Destinations.typeIdOf(this);
        return id != null ? id : getClass().getSimpleName();
    }
}
