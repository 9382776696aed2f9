package com.eltavan.mmoskilltree.world;

import com.hypixel.hytale.server.core.universe.world.World;
import com.eltavan.common.world.MatchRank;
import com.eltavan.common.world.WorldSelector;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specificity-ordered resolution of {@link WorldRules} for a world.
 *
 * <p>An {@link Entry} pairs a selector ({@code where}) with the rules it applies. For a given world
 * the MOST SPECIFIC match wins; ties break to the earlier entry. A world that no enabled entry
 * matches gets {@link WorldRules#DEFAULT}.
 */
public final class WorldRulesMatcher {

    private WorldRulesMatcher() {}

    /** One "where → effective rules" pair, in file order. */
    public static final class Entry {
        /** The rule's id, or empty. */
        @Nonnull public final String id;
        /** Where the rules apply. */
        @Nonnull public final WorldSelector where;
        /** The gameplay rules this entry applies. */
        @Nonnull public final WorldRules rules;
        /** A disabled entry contributes nothing. */
        public final boolean enabled;

        public Entry(@Nonnull WorldSelector where, @Nonnull WorldRules rules) {
            this("", where, rules);
        }

        public Entry(@Nonnull String id, @Nonnull WorldSelector where, @Nonnull WorldRules rules) {
            this(id, where, rules, true);
        }

        public Entry(@Nonnull String id, @Nonnull WorldSelector where, @Nonnull WorldRules rules,
                boolean enabled) {
            this.id = id;
            this.where = where;
            this.rules = rules;
            this.enabled = enabled;
        }

        /** How well this entry's scope matches {@code world}, or {@code null} if it does not apply. */
        @Nullable
        public MatchRank rank(@Nullable World world) {
            return where.match(world);
        }

        /** Pure-string variant of {@link #rank(World)} (name + gameplayConfig id). */
        @Nullable
        public MatchRank rank(@Nullable String worldName, @Nullable String gameplayConfig) {
            return where.match(worldName, gameplayConfig);
        }

        /** Human rendering of the scope, for logs/listings: {@code "Match=Forest" / "GameplayConfig=Foo"}. */
        @Nonnull
        public String describeWhere() {
            return WorldRulesMatcher.describe(where);
        }
    }

    /**
     * Resolves the rules for {@code world} across {@code entries}: the most specific matching enabled
     * entry wins, ties to the earlier. Returns {@link WorldRules#DEFAULT} when no entry matches or
     * when {@code world} is null.
     */
    @Nonnull
    public static WorldRules resolve(@Nonnull List<Entry> entries, @Nullable World world) {
        // A null world gets DEFAULT even when entries exist, unlike the string variant, which
        // still matches on null names.
        if (world == null || entries.isEmpty()) return WorldRules.DEFAULT;
        Entry best = null;
        MatchRank bestRank = null;
        for (Entry e : entries) {
            if (!e.enabled) continue;
            MatchRank r = e.rank(world);
            // The test is strictly "more specific", so an equally ranked later entry never
            // replaces an earlier one; that keeps ties going to file order.
            if (r != null && (bestRank == null || r.isMoreSpecificThan(bestRank))) {
                best = e;
                bestRank = r;
            }
        }
        // No candidate → this world is unrestricted (DEFAULT).
        return best == null ? WorldRules.DEFAULT : best.rules;
    }

    /** Pure-string variant of {@link #resolve(List, World)}. */
    @Nonnull
    public static WorldRules resolve(@Nonnull List<Entry> entries, @Nullable String worldName,
            @Nullable String gameplayConfig) {
        // There is no null check here, because the selector's string match is handed the nulls and
        // decides for itself.
        if (entries.isEmpty()) return WorldRules.DEFAULT;
        Entry best = null;
        MatchRank bestRank = null;
        for (Entry e : entries) {
            if (!e.enabled) continue;
            MatchRank r = e.rank(worldName, gameplayConfig);
            if (r != null && (bestRank == null || r.isMoreSpecificThan(bestRank))) {
                best = e;
                bestRank = r;
            }
        }
        // No candidate → unrestricted (see resolve(List, World)).
        return best == null ? WorldRules.DEFAULT : best.rules;
    }

    /** Human rendering of a scope, for logs/listings: {@code "Match=Forest" / "GameplayConfig=Foo"}. */
    @Nonnull
    public static String describe(@Nullable WorldSelector selector) {
        if (selector == null || selector.isBlank()) return "<nothing>";
        StringBuilder sb = new StringBuilder();
        appendAxis(sb, "Match", selector.getMatch());
        appendAxis(sb, "GameplayConfig", selector.getGameplayConfig());
        appendAxis(sb, "ExcludeMatch", selector.getExcludeMatch());
        // This second guard covers a selector that is not blank yet has every axis empty, which
        // would otherwise render as "".
        return sb.isEmpty() ? "<nothing>" : sb.toString();
    }

    private static void appendAxis(@Nonnull StringBuilder sb, @Nonnull String label,
            @Nullable String[] values) {
        if (values == null || values.length == 0) return;
        // Axes are separated by one space, e.g. "Match=Forest,Desert GameplayConfig=Foo".
        if (!sb.isEmpty()) sb.append(' ');
        sb.append(label).append('=').append(String.join(",", values));
    }
}
