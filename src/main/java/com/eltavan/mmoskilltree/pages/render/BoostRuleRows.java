package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.i18n.ContentKeys;
import com.eltavan.mmoskilltree.asset.type.BoostRuleAsset;
import com.eltavan.mmoskilltree.boost.BoostTarget;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Flattens {@link BoostRuleAsset}s into one {@code (target, payout
 * multiplier, display name)} row per target. A rule naming three targets
 * becomes three rows sharing one multiplier and one title.
 *
 * <p>The name uses the rule's {@code titleKey} when it is a known content
 * key and otherwise prettifies the rule id.
 */
public final class BoostRuleRows {

    /**
     * Highlight color for live-boost UI text (rule titles, multiplier suffixes).
     */
    public static final String EVENT_COLOR = "#ff9f43";

    /**
     * One display row: a single target, the rule's payout multiplier,
     * and the rule title.
     */
    public record Row(@Nonnull BoostTarget target, double multiplier, @Nonnull Message title) {}

    private BoostRuleRows() {}

    /**
     * One {@link Row} per target across {@code rules}, rule order preserved.
     * The caller owns any filtering before passing the list.
     */
    @Nonnull
    public static List<Row> rows(@Nonnull List<BoostRuleAsset> rules) {
        List<Row> out = new ArrayList<>();
        for (BoostRuleAsset rule : rules) {
            // The title is resolved once per rule and shared by every row that rule produces.
            Message title = titleOf(rule);
            for (BoostTarget target : rule.targets()) {
                out.add(new Row(target, rule.multiplier(), title));
            }
        }
        // The copy is unmodifiable, so callers cannot add, remove or reorder rows; an empty rule
        // list or rules with no targets give an empty list.
        return List.copyOf(out);
    }

    /**
     * Display title for one rule, used for each of its rows.
     */
    @Nonnull
    public static Message titleOf(@Nonnull BoostRuleAsset rule) {
        String key = rule.titleKey();
        // A null titleKey and an unknown key both fall through to the prettified rule id, so a
        // missing translation never shows a raw key.
        if (key != null && ContentKeys.known(key)) {
            return ContentKeys.tr(key);
        }
        return Msg.raw(TargetNameResolver.prettify(rule.getId()));
    }
}
