// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.icon;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An icon shown in the UI: an item's icon, or a texture path (one of the two, or neither when empty). */
public record IconSpec(@Nullable String itemId, @Nullable String texturePath) {

    public static final IconSpec EMPTY = new IconSpec(null, null);

    /** An item icon; an empty spec for a blank id. */
    @Nonnull
    public static IconSpec ofItem(@Nullable String itemId) {
        return itemId == null || itemId.isBlank() ? EMPTY : new IconSpec(itemId.trim(), null);
    }

    /** A texture icon; an empty spec for a blank path. */
    @Nonnull
    public static IconSpec ofTexture(@Nullable String texturePath) {
        return texturePath == null || texturePath.isBlank() ? EMPTY : new IconSpec(null, texturePath.trim());
    }

    public boolean isEmpty() {
        return (itemId == null || itemId.isEmpty()) && (texturePath == null || texturePath.isEmpty());
    }
}
