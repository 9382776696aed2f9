// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.menu;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/** A mod's block of the menu rail: a heading and its entries, in order. */
public record MenuSection(@Nonnull Message title, @Nonnull List<MenuEntry> entries) {

    public MenuSection {
        Objects.requireNonNull(title, "title");
        entries = entries == null ? List.of() : List.copyOf(entries);
    }
}
