package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.event.EventRegistry;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.common.quest.event.QuestClaimedEvent;
import com.eltavan.common.quest.event.QuestCompletedEvent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Registers this mod's quest event listeners. Two jobs:
 *
 * <ul>
 *   <li>A one-line log confirmation when a player completes a quest.</li>
 *   <li>When a quest's reward is <em>claimed</em>, apply the quest's reset targets, mark the player's progress dirty,
 *       and fire the quest's completion hooks.</li>
 * </ul>
 *
 * <p>Both only act for the player whose record {@link MmoQuestCall} has published for the current call.
 */
public final class MmoQuestListeners {

    private MmoQuestListeners() {}

    public static void install() {
        try {
            EventRegistry reg = MMOSkillTreePlugin.getInstance().getEventRegistry();
            reg.registerGlobal(QuestCompletedEvent.class, MmoQuestListeners::onCompleted);
            // Global registration delivers every player's events; filtering happens through
            // MmoQuestCall.current.
            reg.registerGlobal(QuestClaimedEvent.class, MmoQuestListeners::onClaimed);
        } catch (Throwable t) {
            // Registration failure is logged as severe and the listeners stay absent rather than
            // breaking startup.
            SafeLog.severe("Failed to register the MMO quest listeners: " + t.getMessage());
        }
    }

    /** Logs a completion. */
    private static void onCompleted(@Nonnull QuestCompletedEvent event) {
        MmoQuestSubject subject = MmoQuestCall.current(event.playerId());
        // Events fired outside a published call, or for another player, are ignored.
        if (subject == null || subject.playerRef() == null) return;
        // A parked completion is one left unclaimed.
        String how = event.parked() ? " (unclaimed): " : ": ";
        SafeLog.info("Player " + subject.playerRef().getUsername() + " completed quest" + how + event.questId());
    }

    /**
     * Reward claimed: apply the quest's reset targets, mark progress dirty, then fire the completion hooks. A failure in
     * either step is logged and does not stop the other.
     */
    private static void onClaimed(@Nonnull QuestClaimedEvent event) {
        MmoQuestSubject subject = MmoQuestCall.current(event.playerId());
        if (subject == null || subject.playerRef() == null) return;
        try {
            QuestDefinition quest = QuestConfig.getInstance().getDefinition(event.questId());
            // An unknown quest id skips resets and the dirty mark, but completion hooks still
            // fire.
            if (quest != null) {
                QuestService.applyResetsOnComplete(subject, quest);
                // Marked dirty only after resets are applied, so the saved progress includes them.
                MMOSkillTreePlugin.getInstance().players().markDirty(subject.playerRef(), PlayerDataDomain.PROGRESS);
            }
        } catch (Throwable t) {
            SafeLog.warn("Quest reset targets failed: " + t.getMessage());
        }
        // A separate try, so hooks run even when the reset step threw.
        try {
            QuestService.fireCompletionHooks(subject, event.questId());
        } catch (Throwable t) {
            SafeLog.warn("Quest completion hooks failed: " + t.getMessage());
        }
    }
}
