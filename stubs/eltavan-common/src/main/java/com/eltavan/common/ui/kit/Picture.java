// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The picture of a row, line or page: an item icon, a texture, or nothing. A tooltip item shows
 * the item's own hover card.
 */
public final class Picture {

    /** No picture. */
    public static final Picture NONE = new Picture(null, null, false);

    @Nullable
    private final String itemId;
    @Nullable
    private final String texturePath;
    private final boolean tooltip;

    public Picture(@Nullable String itemId, @Nullable String texturePath) {
        this(itemId, texturePath, false);
    }

    private Picture(@Nullable String itemId, @Nullable String texturePath, boolean tooltip) {
        this.itemId = blankToNull(itemId);
        this.texturePath = blankToNull(texturePath);
        this.tooltip = tooltip;
    }

    /** An item icon; {@link #NONE} for a null or blank id. */
    @Nonnull
    public static Picture item(@Nullable String itemId) {
        return blankToNull(itemId) == null ? NONE : new Picture(itemId, null, false);
    }

    /** An item icon that shows the item's hover card; {@link #NONE} for a null or blank id. */
    @Nonnull
    public static Picture tooltipItem(@Nullable String itemId) {
        return blankToNull(itemId) == null ? NONE : new Picture(itemId, null, true);
    }

    /** This picture, or {@code fallback} when this one is empty. */
    @Nonnull
    public Picture or(@Nonnull Picture fallback) {
        return isEmpty() ? fallback : this;
    }

    public boolean isEmpty() {
        return itemId == null && texturePath == null;
    }

    @Nullable
    public String itemId() {
        return itemId;
    }

    @Nullable
    public String texturePath() {
        return texturePath;
    }

    public boolean tooltip() {
        return tooltip;
    }

    @Nullable
    private static String blankToNull(@Nullable String s) {
        return s == null || s.isBlank() ? null : s;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Picture p && Objects.equals(itemId, p.itemId)
                && Objects.equals(texturePath, p.texturePath) && tooltip == p.tooltip;
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, texturePath, tooltip);
    }

    @Override
    public String toString() {
        return isEmpty() ? "Picture.NONE" : "Picture[" + (itemId != null ? itemId : texturePath) + "]";
    }
}
