// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One currency as the engine sees it.
 *
 * @param id        currency id
 * @param nameKey   display-name key, or null
 * @param icon      authored icon item, or null
 * @param color     display color (hex), or null
 * @param cap       balance cap; 0 or less means uncapped
 * @param itemId    the item that backs the wallet (item-backed currency), or null
 * @param meta      free-form metadata: namespace -> key -> value
 */
public record CurrencyDef(@Nonnull String id, @Nullable String nameKey, @Nullable String icon, @Nullable String color,
                          long cap, @Nullable String itemId, @Nonnull Map<String, Map<String, String>> meta) {

    public CurrencyDef {
        meta = meta == null ? Map.of() : Map.copyOf(meta);
    }

    public boolean isUncapped() {
        return cap <= 0;
    }

    /** True when the balance is the count of an item in the inventory. */
    public boolean isItemBacked() {
        return itemId != null && !itemId.isBlank();
    }

    /** The item shown as this currency's icon: the authored icon, else the backing item. */
    @Nullable
    public String iconItemId() {
        if (icon != null && !icon.isBlank()) return icon;
        return isItemBacked() ? itemId : null;
    }

    /** A boolean meta flag ("true"/"false"), or {@code fallback} when absent or unreadable. */
    public boolean metaFlag(@Nonnull String namespace, @Nonnull String key, boolean fallback) {
        Map<String, String> ns = meta.get(namespace);
        String v = ns == null ? null : ns.get(key);
        if (v == null) return fallback;
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> fallback;
        };
    }
}
