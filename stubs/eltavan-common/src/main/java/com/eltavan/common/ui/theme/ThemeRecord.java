// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.theme;

import java.util.Objects;

import javax.annotation.Nonnull;

/** One selectable menu theme: its id, the translation key of its name, its palette, whether it is
 *  premium, and its place in the selector. */
public final class ThemeRecord {

    @Nonnull public final String id;
    @Nonnull public final String displayNameKey;
    @Nonnull public final Palette palette;
    public final boolean premium;
    public final int order;

    public ThemeRecord(@Nonnull String id, @Nonnull String displayNameKey, @Nonnull Palette palette,
                       boolean premium, int order) {
        this.id = Objects.requireNonNull(id, "id");
        this.displayNameKey = Objects.requireNonNull(displayNameKey, "displayNameKey");
        this.palette = Objects.requireNonNull(palette, "palette");
        this.premium = premium;
        this.order = order;
    }

    @Override
    public String toString() {
        return "ThemeRecord[" + id + ", premium=" + premium + ", order=" + order + "]";
    }
}
