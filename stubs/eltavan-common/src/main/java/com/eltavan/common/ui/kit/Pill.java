// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;

/** A short coloured word, such as a state badge. */
public record Pill(@Nonnull Message text, @Nonnull Tone tone) {

    public Pill {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(tone, "tone");
    }

    @Nonnull
    public static Pill of(@Nonnull Message text, @Nonnull Tone tone) {
        return new Pill(text, tone);
    }
}
