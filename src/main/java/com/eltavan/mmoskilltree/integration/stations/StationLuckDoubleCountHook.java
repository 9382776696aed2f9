package com.eltavan.mmoskilltree.integration.stations;

import com.eltavan.rpgstations.api.FactorRefView;
import com.eltavan.rpgstations.api.FindingSink;
import com.eltavan.rpgstations.api.RollView;
import com.eltavan.rpgstations.api.ValidationHook;
import com.eltavan.rpgstations.api.ValidationScope;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ValidationHook} reporting rolls that compose both the
 * {@code mmoskilltree:station_luck} aggregate and an {@code MMO_Luck*} stat factor, which would
 * count the same luck twice.
 */
final class StationLuckDoubleCountHook implements ValidationHook {

    private static final String CODE = "LOOT_DOUBLE_LUCK";

    @Override
    public void validate(@Nonnull ValidationScope scope, @Nonnull FindingSink sink) {
        for (RollView roll : scope.allRolls()) {
            // Both flags are reset per roll, so the warning only fires when one roll holds both
            // kinds of factor.
            boolean aggregate = false;
            boolean statChannel = false;
            for (FactorRefView ref : roll.factors()) {
                if (ref == null) continue;
                // An aggregate factor is never also tested as a stat channel, since the two
                // branches are exclusive.
                if (isAggregate(ref.factor())) {
                    aggregate = true;
                } else if (isLuckStatChannel(ref.factor(), ref.param())) {
                    statChannel = true;
                }
            }
            if (aggregate && statChannel) {
                // The finding is reported as info, not an error, and the roll still loads.
                sink.info(CODE, roll.site()
                    + " mixes the mmoskilltree:station_luck"
                    + " convenience aggregate with a stat/MMO_Luck* factor in the same Roll -"
                    + " compose one or the other, never both", roll.ownerId());
            }
        }
    }

    private static boolean isAggregate(@Nullable String factor) {
        return factor != null
            && "mmoskilltree:station_luck".equalsIgnoreCase(factor.trim());
    }

    /**
     * True for a {@code hytale:stat} factor whose param starts with {@code MMO_Luck}, or a factor
     * whose own name starts with {@code MMO_Luck} (case-insensitive).
     */
    private static boolean isLuckStatChannel(@Nullable String factor, @Nullable String param) {
        if (factor == null || factor.isBlank()) return false;
        String f = factor.trim();
        if ("hytale:stat".equalsIgnoreCase(f)) {
            // For hytale:stat the stat name lives in param, so "hytale:stat" with param "
            // mmo_luck_mining" matches.
            return param != null && param.trim().toUpperCase(Locale.ROOT).startsWith("MMO_LUCK");
        }
        // Any other factor matches on its own name, case-insensitively, so "mmo_luckbonus" matches
        // too.
        return f.toUpperCase(Locale.ROOT).startsWith("MMO_LUCK");
    }
}
