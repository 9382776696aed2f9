// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.loot.LootAudit;
import com.eltavan.common.loot.reward.RewardKindRegistry;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Audits a folded bonus table: rows without a moment, bad patterns, empty chances, unknown chance factors, empty
 * loot and overlapping patterns.
 */
public final class BonusRowAudit {

    /** The finding codes a host reports under. */
    public record Codes(@Nonnull String domain, @Nonnull String noMoment, @Nonnull String badPattern,
                        @Nonnull String impossibleChance, @Nonnull String unknownFactor, @Nonnull String noLoot,
                        @Nonnull String overlappingPattern) {}

    private BonusRowAudit() {}

    /**
     * @param momentless rows skipped because they named no known moment: row id -> the authored kind
     * @param foldLoot   folds the loot findings of each row into the host's domain
     */
    @Nonnull
    public static List<Finding> audit(@Nonnull BonusTable<?> table, @Nonnull Map<String, String> momentless,
                                      @Nonnull Codes codes, @Nullable RewardKindRegistry kinds,
                                      @Nullable FactorRegistry factors,
                                      @Nonnull Function<Collection<Finding>, List<Finding>> foldLoot) {
        List<Finding> out = new ArrayList<>();
        for (Map.Entry<String, String> e : momentless.entrySet()) {
            out.add(Finding.error(codes.domain(), codes.noMoment(), "row '" + e.getKey() + "' names moment '"
                    + e.getValue() + "', which is none of " + List.of(BonusMoment.values()) + ", so it never fires",
                    e.getKey()));
        }
        Map<String, String> seen = new HashMap<>();
        for (BonusTable.Row<?> row : table.rows()) {
            BonusEntry entry = row.entry();
            String id = entry.sourceId();
            String pattern = row.pattern().trim();
            if (pattern.isEmpty() || pattern.chars().allMatch(c -> c == '*') && entry.moment() != BonusMoment.KILL_MOB
                    || BonusTable.compile(pattern) == null) {
                out.add(Finding.warning(codes.domain(), codes.badPattern(), "row '" + id + "' has the pattern '"
                        + pattern + "', which matches everything or nothing", id));
            }
            String key = entry.moment() + "|" + pattern.toLowerCase(Locale.ROOT);
            String other = seen.putIfAbsent(key, id);
            if (other != null) {
                out.add(Finding.warning(codes.domain(), codes.overlappingPattern(), "row '" + id + "' repeats the "
                        + entry.moment() + " pattern '" + pattern + "' of row '" + other + "'; only one is used", id));
            }
            if (entry.chance() != null && entry.chance().isEmpty()) {
                out.add(Finding.warning(codes.domain(), codes.impossibleChance(), "row '" + id
                        + "' has a Chance block with nothing in it, so it never fires", id));
            }
            if (entry.chance() != null && factors != null) {
                for (String factor : entry.chance().factorIds()) {
                    if (!factors.isRegistered(factor)) {
                        out.add(Finding.error(codes.domain(), codes.unknownFactor(), "row '" + id
                                + "' reads factor '" + factor + "' in its Chance, which no provider registers", id));
                    }
                }
            }
            if (entry.loot().isEmpty()) {
                out.add(Finding.error(codes.domain(), codes.noLoot(), "row '" + id + "' has no Loot, so it hands "
                        + "nothing over", id));
            } else {
                out.addAll(foldLoot.apply(LootAudit.audit(entry.loot(), kinds, codes.domain(), id)));
            }
        }
        return out;
    }
}
