// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

/** A UI label: literal text here. */
public final class LocalizableString {

    private final String text;

    private LocalizableString(String text) {
        this.text = text;
    }

    @Nonnull
    public static LocalizableString fromString(@Nonnull String text) {
        return new LocalizableString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
