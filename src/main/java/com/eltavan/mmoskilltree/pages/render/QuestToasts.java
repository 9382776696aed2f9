package com.eltavan.mmoskilltree.pages.render;

import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.runtime.ProgressionTexts;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared builders for quest-lifecycle toasts, worded by the lang keys
 * {@code notify.quest_complete} / {@code notify.quest_accepted} / {@code notify.quest_abandoned}.
 *
 * <p>The completion toast lists the rewards the caller hands it, rendered through
 * {@link RewardListRenderer#toastLines}.
 */
public final class QuestToasts {

    private QuestToasts() {
    }

    /** Quest completion: title plus the given rewards, at priority 3. */
    @Nonnull
    public static ToastSpec completed(@Nonnull Quest quest,
                                      @Nullable com.eltavan.mmoskilltree.data.SkillComponent skills,
                                      @Nonnull List<RewardSpec> rewards) {
        java.util.List<com.eltavan.common.ui.toast.ToastLine> lines = RewardListRenderer.toastLines(skills, rewards);
        // The title falls back to an untitled label when the quest id has no title.
        return ToastSpec.of(ToastKind.REWARD, Msg.tr("notify.quest_complete", ProgressionTexts.titleOrUntitled(quest.id())))
            .withLines(lines)
            .withPriority(3);
    }

    /** Silent quest-accepted toast. */
    @Nonnull
    public static ToastSpec accepted(@Nonnull Quest quest) {
        return ToastSpec.of(ToastKind.SUCCESS, Msg.tr("notify.quest_accepted", ProgressionTexts.titleOrUntitled(quest.id()))).silent();
    }

    /** Silent quest-abandoned toast. */
    @Nonnull
    public static ToastSpec abandoned(@Nonnull Quest quest) {
        return ToastSpec.of(ToastKind.WARNING, Msg.tr("notify.quest_abandoned", ProgressionTexts.titleOrUntitled(quest.id()))).silent();
    }

}
