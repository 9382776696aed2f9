// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Records which UI elements report which events, with the data each sends. */
public class UIEventBuilder {

    /** One binding: the event, the element, its data, and whether the UI waits for the reply. */
    public record Binding(CustomUIEventBindingType type, String selector, @Nullable EventData data,
                          boolean locksInterface) {
        @Override
        public String toString() {
            return type + " " + selector + (data == null ? "" : " -> " + data) + (locksInterface ? "" : " (no lock)");
        }
    }

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                @Nullable EventData data) {
        addEventBinding(type, selector, data, true);
    }

    public void addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                @Nullable EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
    }

    @Nonnull
    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }
}
