package com.eltavan.mmoskilltree.license;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Premium feature types that an entitlement can unlock.
 */
public enum EntitlementType {
    PERMISSION_BOOSTS,
    WHITE_LABEL,
    CONFIG_PRESETS;

    /**
     * Null for a missing or unknown type, so an entry naming a type this build does not know is
     * invalid.
     */
    @Nullable
    public static EntitlementType fromString(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Locale.ROOT keeps upper-casing the same in every locale (the Turkish dotted i), so
            // "white_label" matches WHITE_LABEL.
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The type as it stands in the signed payload {@code TYPE:EXPIRES}.
     */
    @Nonnull
    public String toPayloadString() {
        // The enum name, which fromString reads back; renaming a constant changes the payload
        // form.
        return name();
    }
}
