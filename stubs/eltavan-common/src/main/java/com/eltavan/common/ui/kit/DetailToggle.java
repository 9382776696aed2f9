// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;

/** An on/off switch in a detail page's header, e.g. "track this quest". */
public record DetailToggle(@Nonnull String id, @Nonnull Message label, boolean on) {

    public DetailToggle {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
    }
}
