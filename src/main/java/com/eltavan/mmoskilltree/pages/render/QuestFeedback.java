package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.common.ui.toast.ToastablePage;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.FeedbackContext;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.feedback.FeedbackService;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.quest.QuestState;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Feedback for the quest lifecycle — accept / abandon / complete. Accept and abandon emit a typed
 * {@link FeedbackEvent} through {@link FeedbackService} with a pre-built toast; an already-completed
 * quest shows its completion toast on the player's active page.
 */
public final class QuestFeedback {

    private QuestFeedback() {
    }

    /**
     * Reads the quest state, then shows the completion toast when the quest is already complete and
     * emits the accept feedback otherwise. Without a settled outcome the completion toast is built
     * from {@link RewardGrants.GrantOutcome#receiptOf} of {@code null}.
     */
    @Nonnull
    public static QuestState accepted(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull Quest quest, @Nonnull ZigProgressComponent quests,
                                      @Nullable SkillComponent skills) {
        return accepted(store, ref, quest, quests, skills, null);
    }

    /**
     * Outcome-threaded overload — {@code settled} is the {@code GrantOutcome} the caller already
     * settled against, so the completion toast reports the same grants.
     *
     * @return the quest state read before any feedback is emitted
     */
    @Nonnull
    public static QuestState accepted(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull Quest quest, @Nonnull ZigProgressComponent quests,
                                      @Nullable SkillComponent skills,
                                      @Nullable RewardGrants.GrantOutcome settled) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // State is read before any feedback, so the returned value reflects the quest before this
        // call.
        QuestState state = QuestService.getQuestState(quests, quest.id());
        // An already-completed quest gets the completion toast instead of the accept feedback.
        if (state == QuestState.COMPLETED || state == QuestState.COMPLETED_UNCLAIMED) {
            // Completed and completed-but-unclaimed quests show the completion toast instead of
            // accept feedback, and no accept event is emitted.
            com.eltavan.common.ui.toast.ToastSpec completed = completionToast(quest, skills, settled);
            UUID id = playerRef == null ? null : playerRef.getUuid();
            // Without a resolved player UUID the toast is dropped silently.
            if (completed != null && id != null) {
                com.eltavan.common.ui.toast.ToastablePage.showOnActive(id, completed);
            }
        } else {
            FeedbackService.emit(FeedbackEvent.QUEST_ACCEPT, FeedbackContext.builder(store)
                .anchor(ref).playerRef(playerRef).skills(skills)
                .toast(QuestToasts.accepted(quest)).build());
        }
        return state;
    }

    /** The completion toast, listing the rewards of the settled outcome's receipt. */
    @Nonnull
    static com.eltavan.common.ui.toast.ToastSpec completionToast(@Nonnull Quest quest,
                                                                   @Nullable SkillComponent skills,
                                                                   @Nullable RewardGrants.GrantOutcome settled) {
        // The receipt comes from the caller's settled outcome, so the toast lists the same grants;
        // a null outcome is passed through to receiptOf.
        return QuestToasts.completed(quest, skills, RewardGrants.GrantOutcome.receiptOf(settled));
    }

    /** Emits the abandon feedback with its pre-built toast. */
    public static void abandoned(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull Quest quest, @Nullable SkillComponent skills) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // Unlike accept, abandon always emits regardless of quest state.
        FeedbackService.emit(FeedbackEvent.QUEST_ABANDON, FeedbackContext.builder(store)
            .anchor(ref).playerRef(playerRef).skills(skills)
            .toast(QuestToasts.abandoned(quest)).build());
    }
}
