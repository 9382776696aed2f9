// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.i18n.ContentKeys;
import com.eltavan.common.progress.ConventionKeys;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.quest.Quest;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The display texts of published quests, by id. */
public final class ProgressionTexts {

    public static final String UNTITLED_KEY = "ziggfreedcommon.progress.untitled";

    private ProgressionTexts() {}

    /** The quest's title (authored, convention key, or display name), or null when nothing names it. */
    @Nullable
    public static Message title(@Nonnull String questId) {
        Quest quest = ProgressionRuntime.quests().quest(questId);
        if (quest != null) {
            Message t = quest.text().title();
            if (t != null) return t;
        }
        String convention = ConventionKeys.questTitle(questId);
        return ContentKeys.known(convention) ? ContentKeys.tr(convention) : null;
    }

    @Nonnull
    public static Message titleOrUntitled(@Nonnull String questId) {
        Message t = title(questId);
        return t != null ? t : Message.translation(UNTITLED_KEY);
    }

    /** One objective's line: the quest's authored objective text, else the composed line; null when unknown. */
    @Nullable
    public static Message objective(@Nonnull String questId, @Nonnull String objectiveId) {
        Quest quest = ProgressionRuntime.quests().quest(questId);
        if (quest == null) return null;
        Message authored = quest.text().objective(objectiveId);
        if (authored != null) return authored;
        String convention = ConventionKeys.questObjective(questId, objectiveId);
        if (ContentKeys.known(convention)) return ContentKeys.tr(convention);
        ObjectiveDef def = quest.objective(objectiveId);
        return def == null ? null : ObjectiveComposer.line(def, null);
    }
}
