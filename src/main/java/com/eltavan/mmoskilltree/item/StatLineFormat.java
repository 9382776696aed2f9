package com.eltavan.mmoskilltree.item;

import com.eltavan.mmoskilltree.ability.damage.DamageSchools;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Formatting and color helpers for stat-line tooltip lines: entry parsing, point formatting and per-stat tints.
 */
public final class StatLineFormat {

    /** Default stat-line tint for stats without a dedicated color. */
    static final String STAT_LINE_COLOR = "#FFFFFF";
    static final String LUCK_LINE_COLOR = "#FFD75E";
    static final String BONUS_XP_LINE_COLOR = "#8AD7FF";
    static final String CRIT_LINE_COLOR = "#FF6B6B";
    static final String LIFESTEAL_LINE_COLOR = "#E06C75";
    static final String COOLDOWN_LINE_COLOR = "#61D0D8";
    static final String DEFENSE_LINE_COLOR = "#A8B8C8";

    private StatLineFormat() {}

    /** One parsed {@code <statId>:<points>} entry. */
    public record ParsedEntry(@Nonnull String statId, double points) {}

    /**
     * Splits one {@code <statId>:<points>} entry at its LAST colon and parses the points, returning {@code null} on a
     * malformed entry (no colon, empty id, nothing after the colon, or a non-number).
     */
    @Nullable
    public static ParsedEntry parseEntry(@Nonnull String entry) {
        // The split is at the last colon, so ids that contain colons stay whole, e.g. "a:b:5"
        // gives id "a:b" and 5 points.
        int sep = entry.lastIndexOf(':');
        // sep <= 0 rejects both a missing colon and a leading one; the second test rejects an
        // entry ending in a colon.
        if (sep <= 0 || sep == entry.length() - 1) {
            return null;
        }
        String statId = entry.substring(0, sep).trim();
        if (statId.isEmpty()) {
            return null;
        }
        try {
            // Double.parseDouble also accepts "NaN" and "Infinity", so such entries parse rather
            // than return null.
            double points = Double.parseDouble(entry.substring(sep + 1).trim());
            return new ParsedEntry(statId, points);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /** Formats points with an explicit {@code +} and no trailing {@code .0} ({@code +18}, {@code +8.5}). */
    @Nonnull
    public static String formatPoints(double points) {
        // Integral → no fractional part; else Java's default double rendering (8.5 → "8.5").
        return Double.isFinite(points) && points == Math.rint(points)
                ? "+" + (long) points
                : "+" + points;
    }

    /** The stat line's color: school-bearing ids reuse {@link DamageSchools#displayColor}; crit, lifesteal, cooldown,
     *  defense, luck and bonus-XP stats use explicit tints; everything else the default tint. */
    @Nonnull
    public static String colorFor(@Nonnull String statId) {
        // School bonus and resist ids are checked first, so their school color wins over every
        // prefix rule below.
        String school = DamageSchools.schoolOfBonusStat(statId);
        if (school == null) {
            school = DamageSchools.schoolOfResistStat(statId);
        }
        if (school != null) {
            return DamageSchools.displayColor(school);
        }
        if (statId.startsWith("MMO_CritChance") || statId.startsWith("MMO_CritMultiplier")) {
            return CRIT_LINE_COLOR;
        }
        if (statId.startsWith("MMO_Lifesteal")) {
            return LIFESTEAL_LINE_COLOR;
        }
        if (statId.startsWith("MMO_CooldownReduction")) {
            return COOLDOWN_LINE_COLOR;
        }
        if (statId.equals("MMO_Defense")) {
            return DEFENSE_LINE_COLOR;
        }
        // The exact or underscore-delimited match keeps ids that merely start with "MMO_Luck" from
        // getting this tint.
        if (statId.equals("MMO_Luck") || statId.startsWith("MMO_Luck_")) {
            return LUCK_LINE_COLOR;
        }
        if (statId.equals("MMO_BonusXp") || statId.startsWith("MMO_BonusXp_")) {
            return BONUS_XP_LINE_COLOR;
        }
        return STAT_LINE_COLOR;
    }
}
