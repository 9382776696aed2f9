package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.config.defaults.ItemRequirementsDefaults;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The formatted, user-facing "<Skill> N + <Skill> N" summary used by the item-requirements
 * surfaces, built from the {@code ui.itemreqs.summary.none} / {@code .total} keys and skill names.
 */
public final class RequirementText {

    private RequirementText() {
    }

    /**
     * Renders an item's {@link ItemRequirementsDefaults.ItemRequirement} as the "Mining 7 + Total level 15"
     * summary; collapses to {@code ui.itemreqs.summary.none} when there is none.
     */
    @Nonnull
    public static Message summary(@Nullable ItemRequirementsDefaults.ItemRequirement requirement) {
        return requirement == null ? Msg.tr("ui.itemreqs.summary.none")
            : summary(requirement.skillRequirements(), requirement.totalLevelRequired());
    }

    /**
     * Renders raw requirement entries as the "Mining 7 + Total level 15" summary; collapses
     * to {@code ui.itemreqs.summary.none} when there is nothing to show.
     */
    @Nonnull
    public static Message summary(@Nonnull Map<String, Integer> skillRequirements, int totalLevelRequired) {
        Message out = null;
        for (Map.Entry<String, Integer> entry : skillRequirements.entrySet()) {
            // Zero or negative levels are skipped, so an all-zero map with no total renders as
            // "none".
            if (entry.getValue() <= 0) {
                continue;
            }
            Message part = Msg.cat(Messages.skillNameMsg(entry.getKey()), Msg.raw(" "),
                Msg.num(entry.getValue()));
            // Parts join with " + " in the map's iteration order, e.g. Mining 7 then Total level
            // 15 gives "Mining 7 + Total level 15".
            out = out == null ? part : Msg.cat(out, Msg.raw(" + "), part);
        }
        // The total level always comes last, after every skill part.
        if (totalLevelRequired > 0) {
            Message total = Msg.tr("ui.itemreqs.summary.total", totalLevelRequired);
            out = out == null ? total : Msg.cat(out, Msg.raw(" + "), total);
        }
        return out != null ? out : Msg.tr("ui.itemreqs.summary.none");
    }

}
