// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.asset;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Authored display text of a commerce asset.
 *
 * @param titleKey  title translation key
 * @param flavorKey flavor (sub-title) key
 * @param titleArgs raw title arguments; a {@code @value} argument is resolved by the host
 */
public record CommerceTextAsset(@Nullable String titleKey, @Nullable String flavorKey, @Nonnull List<String> titleArgs) {

    public CommerceTextAsset {
        titleArgs = titleArgs == null ? List.of() : List.copyOf(titleArgs);
    }
}
