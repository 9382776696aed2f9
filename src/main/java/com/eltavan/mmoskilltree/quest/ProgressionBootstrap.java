/*
 * Runs MMO's progression setup as one fixed sequence of static register and install calls on other
 * classes. The class holds no state of its own.
 */
package com.eltavan.mmoskilltree.quest;

import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.objectives.dialogue.DialogueAudit;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.mmoskilltree.achievement.MmoAchievementListeners;
import com.eltavan.mmoskilltree.content.gate.MmoFactorContributions;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.item.MmoStatNames;
import com.eltavan.mmoskilltree.pages.MmoMenu;
import com.eltavan.mmoskilltree.pages.admin.MmoNpcPlacementAdmin;
import com.eltavan.mmoskilltree.pages.admin.MmoProgressionSwitches;
import com.eltavan.mmoskilltree.pages.quest.MmoNpcQuestDeps;
import com.eltavan.mmoskilltree.pages.quest.MmoQuestHudDeps;
import com.eltavan.mmoskilltree.pages.render.ObjectiveTextRenderer;
import com.eltavan.mmoskilltree.pages.settings.MmoSettings;
import com.eltavan.mmoskilltree.player.FlairPersistence;
import com.eltavan.mmoskilltree.player.PlayerSettingsPersistence;

/**
 * One-shot progression registration at plugin boot. Claims the late audits for the {@code NpcPlacementConfig} and
 * dialogue emitters under the MMO namespace, then registers MMO's progression pages, listeners and persistence.
 */
public final class ProgressionBootstrap {

    /**
     * The private constructor leaves register() as the only way in.
     */
    private ProgressionBootstrap() {
    }

    /** Registers every progression consumer. */
    public static void register() {
        // Feature declarations and factor contributions run before the late-audit claims and the
        // page registrations that follow.
        MmoFeatures.declare();
        MmoFactorContributions.register();
        // Both claims pass the same "MMOSkillTree" string: here to the NpcPlacementConfig
        // singleton, and next to DialogueAudit's static method.
        NpcPlacementConfig.getInstance().claimLateAudit("MMOSkillTree");
        DialogueAudit.claimLateAudit("MMOSkillTree");
        MmoNpcQuestDeps.register();
        MmoMenu.register();
        MmoProgressionSwitches.register();
        MmoNpcPlacementAdmin.register();
        MmoSettings.register();
        MmoQuestHudDeps.register();
        // Gives ObjectiveComposer the compose method of ObjectiveTextRenderer as its text-building
        // function.
        ObjectiveComposer.install(ObjectiveTextRenderer::compose);
        MmoProgression.register();
        // The listener and persistence installs come after MmoProgression.register, and stat names
        // are installed last.
        MmoQuestListeners.install();
        MmoAchievementListeners.install();
        FlairPersistence.install();
        PlayerSettingsPersistence.install();
        MmoStatNames.install();
    }
}
