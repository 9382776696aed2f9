// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;

/** A titled group of rows on the Settings screen. */
public record SettingsSection(@Nonnull String id, @Nonnull Message title, @Nonnull List<SettingsRow> rows) {

    public SettingsSection {
        rows = List.copyOf(rows);
    }
}
