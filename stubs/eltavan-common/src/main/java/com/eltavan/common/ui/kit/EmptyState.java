// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What an empty list shows instead: a picture, a title, a line of text and an optional button. */
public record EmptyState(@Nonnull Picture picture, @Nonnull Message title, @Nullable Message line,
                         @Nullable Message actionLabel) {

    public EmptyState {
        Objects.requireNonNull(title, "title");
        picture = picture == null ? Picture.NONE : picture;
    }
}
