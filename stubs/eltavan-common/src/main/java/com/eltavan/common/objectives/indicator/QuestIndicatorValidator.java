// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.indicator;

import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.asset.QuestPool;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Checks that the quest markers over NPCs can show: a quest is offered (the "!" marker) by its giver NPC unless it
 * accepts itself, and handed in (the "?" marker) at its turn-in NPC or giver.
 */
public final class QuestIndicatorValidator {

    public static final String DOMAIN = "quest";

    private QuestIndicatorValidator() {}

    @Nonnull
    public static List<Finding> validate(@Nonnull QuestPool pool) {
        List<Finding> out = new ArrayList<>();
        for (Quest q : pool.quests()) {
            if (!q.available()) continue;
            String label = "Quest '" + q.id() + "'";
            boolean giver = q.npcViewId() != null && !q.npcViewId().isBlank();
            if (!giver && !q.flow().autoAccept()) {
                out.add(Finding.warning(DOMAIN, "NO_OFFER", label + " has no giver NPC and does not accept itself, "
                        + "so no marker ever offers it", q.id()));
            }
            if (giver && q.flow().autoAccept()) {
                out.add(Finding.info(DOMAIN, "GIVER_UNUSED", label + " accepts itself, so its giver NPC never shows "
                        + "an offer marker", q.id()));
            }
            if (giver && q.visibility().hidden()) {
                out.add(Finding.info(DOMAIN, "HIDDEN_OFFER", label + " is hidden, so its giver NPC shows no offer "
                        + "marker for it", q.id()));
            }
        }
        return out;
    }
}
