// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import com.hypixel.hytale.server.core.ui.LocalizableString;

import javax.annotation.Nonnull;

/** One choice of a choice row: the value stored and the label shown. */
public record SettingsOption(@Nonnull String value, @Nonnull LocalizableString label) {
}
