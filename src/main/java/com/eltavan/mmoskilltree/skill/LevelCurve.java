package com.eltavan.mmoskilltree.skill;

import com.eltavan.mmoskilltree.config.SkillConfig;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared level/XP curve, so every caller reads the same per-level table.
 *
 * <p>The curve is {@link SkillConfig#isUseHybridFormula() config-swappable}: the hybrid form
 * adds a quarter of an OSRS-style running sum to a quadratic term; the simple form is a pure
 * quadratic. The per-level XP table ({@link #xpForLevel}) is built once per
 * {@code [baseXp, scale, mode]} signature: config edits rebuild it and bump
 * {@link #generation()}.
 */
public final class LevelCurve {

    private LevelCurve() {}

    /** Highest level held in the table. */
    public static final int MAX_TABULATED_LEVEL = 200;

    /** The preload table plus the signature it was built for — swapped as one. */
    private record Table(int base, double scale, boolean hybrid, @Nonnull long[] xpForLevel) {
        static Table build(int base, double scale, boolean hybrid) {
            long[] table = new long[MAX_TABULATED_LEVEL + 1];
            double osrsXp = 0.0;
            for (int level = 2; level <= MAX_TABULATED_LEVEL; level++) {
                // One running sum: total(level) = total(level-1) + delta(level-1).
                osrsXp += Math.floor((level - 1) + scale * Math.pow(2, (level - 1) / 7.0));
                table[level] = xpAt(level, base, scale, hybrid, osrsXp);
            }
            return new Table(base, scale, hybrid, table);
        }

        boolean matches(int otherBase, double otherScale, boolean otherHybrid) {
            // Double.compare is used for scale, so an equal scale matches and NaN matches itself.
            // A NaN scale would therefore not force a rebuild on every call.
            return base == otherBase && hybrid == otherHybrid
                && Double.compare(scale, otherScale) == 0;
        }
    }

    /**
     * Null until the first reader builds it. Races are benign: two concurrent rebuilds
     * produce equal tables and {@link #generation} merely bumps more than once.
     */
    @Nullable
    private static volatile Table table;
    private static final AtomicInteger generation = new AtomicInteger();

    @Nonnull
    private static Table current() {
        SkillConfig config = SkillConfig.getInstance();
        int base = config.getBaseXpPerLevel();
        double scale = config.getLevelScaleMultiplier();
        boolean hybrid = config.isUseHybridFormula();
        Table now = table;
        // This is a fast path when the config signature is unchanged; any change to base, scale or
        // mode replaces the whole table.
        if (now != null && now.matches(base, scale, hybrid)) return now;
        Table rebuilt = Table.build(base, scale, hybrid);
        // The new table is published as one record, so readers never see a table paired with the
        // wrong signature.
        table = rebuilt;
        generation.incrementAndGet();
        return rebuilt;
    }

    /**
     * Bumped on every table rebuild (a {@link SkillConfig} curve/scale edit).
     */
    public static int generation() {
        current();                 // rebuild check first: config is the authority
        return generation.get();
    }

    /** Cumulative XP for {@code level}; {@code osrsSum} feeds the hybrid form. */
    private static long xpAt(int level, int base, double scale, boolean hybrid, double osrsSum) {
        if (level <= 1) return 0L;
        if (hybrid) {
            // A quarter of the OSRS running sum plus a base·level² term.
            double quadraticXp = (double) base * level * (level - 1) / 2.0;
            // Example: base 100 at level 2 gives a quadratic term of 100·2·1/2 = 100, plus
            // osrsSum/4.
            return (long) ((osrsSum / 4.0) + quadraticXp);
        }
        // Simple formula: XP = base × scale × level × (level-1) / 2.
        return (long) (base * scale * level * (level - 1) / 2.0);
    }

    /** Cumulative OSRS sum up to {@code level} — the table's running sum, recomputed directly. */
    private static double osrsSumFor(int level, double scale) {
        double osrsXp = 0.0;
        for (int l = 1; l < level; l++) {
            osrsXp += Math.floor(l + scale * Math.pow(2, l / 7.0));
        }
        return osrsXp;
    }

    /**
     * Level for {@code xp} against the current configured curve: a binary search over the
     * table for the hybrid form (capped at {@link #MAX_TABULATED_LEVEL}), the closed-form
     * quadratic inverse for the simple form.
     */
    public static int calculateLevel(long xp) {
        SkillConfig config = SkillConfig.getInstance();
        if (config.isUseHybridFormula()) {
            long[] xpForLevel = current().xpForLevel();
            // Greatest level whose threshold <= xp.
            int low = 1, high = MAX_TABULATED_LEVEL;
            while (low < high) {
                // Rounds mid up, so the step low = mid always makes progress and the loop ends.
                int mid = (low + high + 1) / 2;
                // With non-negative xp, table[1] is 0, so the result is at least 1. The result is
                // never above MAX_TABULATED_LEVEL even for huge xp.
                if (xpForLevel[mid] <= xp) low = mid;
                else high = mid - 1;
            }
            return low;
        }
        // Simple quadratic inverse: base·scale·L(L-1)/2 <= xp, solved for L.
        double scaledBase = config.getBaseXpPerLevel() * config.getLevelScaleMultiplier();
        // Example: scaledBase 100 and xp 100 give (1 + √9)/2 = 2. This path is not capped, and it
        // assumes scaledBase > 0.
        return (int) ((1.0 + Math.sqrt(1.0 + (8.0 * xp / scaledBase))) / 2.0);
    }

    /**
     * XP threshold for {@code level} — O(1) from the table inside the tabulated range,
     * computed directly above it.
     */
    public static long xpForLevel(int level) {
        if (level <= 1) return 0L;
        Table tabulated = current();
        // At or below the cap the table value is returned; above it, the value is computed on each
        // call at O(level) cost for the hybrid form.
        if (level <= MAX_TABULATED_LEVEL) return tabulated.xpForLevel()[level];
        double scale = tabulated.scale();
        return xpAt(level, tabulated.base(), scale, tabulated.hybrid(),
            tabulated.hybrid() ? osrsSumFor(level, scale) : 0.0);
    }
}
