// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

/** A value a UI property is set to. */
public final class Value<T> {

    private final T value;

    private Value(T value) {
        this.value = value;
    }

    @Nonnull
    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
