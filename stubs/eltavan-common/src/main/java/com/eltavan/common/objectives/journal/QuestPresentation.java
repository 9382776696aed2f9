// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.journal;

import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.objectives.book.ObjectiveBookDeps;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.ui.kit.Picture;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How quests are presented in the journal: requirement lines, tag labels, objective pictures and reward chips, from
 * the book deps.
 */
public final class QuestPresentation {

    private final ObjectiveBookDeps deps;

    private QuestPresentation(@Nonnull ObjectiveBookDeps deps) {
        this.deps = deps;
    }

    @Nonnull
    public static QuestPresentation of(@Nonnull ObjectiveBookDeps deps) {
        return new QuestPresentation(deps);
    }

    @Nonnull
    public ObjectiveBookDeps deps() {
        return deps;
    }

    /** The host's reward chip source, or null for the shared chips. */
    @Nullable
    public RewardChips.Source rewardChips() {
        return deps.rewardChips();
    }

    @Nullable
    public Message requirementLine(@Nonnull Quest quest) {
        return deps.requirementText().lineFor(quest);
    }

    @Nonnull
    public Message tagLabel(@Nonnull String tag) {
        Message m = deps.tagLabels().apply(tag);
        return m != null ? m : Message.raw(tag);
    }

    /** The objective's picture from the owners' icon sources, or none. */
    @Nonnull
    public Picture objectivePicture(@Nonnull String questId, @Nonnull ObjectiveDef objective) {
        IconSpec icon = ProgressionRuntime.objectiveIcon(questId, objective);
        return icon == null || icon.isEmpty() ? Picture.NONE : new Picture(icon.itemId(), icon.texturePath());
    }
}
