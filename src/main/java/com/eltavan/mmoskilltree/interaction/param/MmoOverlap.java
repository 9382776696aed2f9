/*
 * Maps an authored overlap string to OverlapBehavior, falling back to EXTEND for null, blank or
 * unrecognized text.
 */
package com.eltavan.mmoskilltree.interaction.param;

import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MmoOverlap {

    private MmoOverlap() {
    }

    @Nonnull
    public static OverlapBehavior fromStringOrDefault(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return OverlapBehavior.EXTEND;
        }
        try {
            // Upper-casing with Locale.ROOT makes matching case-insensitive whatever the server
            // locale, so "extend" reads as EXTEND.
            return OverlapBehavior.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return OverlapBehavior.EXTEND;
        }
    }
}
