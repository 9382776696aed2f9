package com.eltavan.mmoskilltree.dialogue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.dialogue.DialogueEngine;
import com.eltavan.common.dialogue.DialoguePayloads;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.quest.QuestService;

import javax.annotation.Nonnull;

/**
 * The MMOSkillTree mod's dialogue-engine installer: installs the mod's quest conditions ({@link MmoDialogueQuests}), its
 * actions ({@link MmoDialogueActions}) and its per-open payload on the shared {@link DialogueEngine}.
 */
public final class MmoDialogueEngine {

    // Guarded by the synchronized engine().
    private static boolean registered;

    private MmoDialogueEngine() {}

    /**
     * The shared interpreter, with this mod's vocabulary installed.
     */
    @Nonnull
    public static synchronized DialogueEngine engine() {
        DialogueEngine engine = DialogueEngine.shared();
        // Install on first use, and again whenever the shared executor no longer knows this mod's actions.
        if (!registered || !engine.executor().handles(MmoDialogueActions.CompleteQuest.class)) {
            DialogueEngine.installQuests("MMOSkillTree", MmoDialogueQuests.INSTANCE);
            MmoDialogueActions.register();
            // Live-entity payload: re-read the talker's quest + skill components at every dialogue open.
            DialoguePayloads.register(MmoDialoguePayload.class, "MMOSkillTree",
                    MmoDialogueEngine::payloadFor);
            registered = true;
        }
        return engine;
    }

    /**
     * Builds the per-open payload from the player's server-side components: the {@link ZigProgressComponent} quest store
     * (peeked, so it may be null) and the {@link SkillComponent}. The quest store is self-healed before return.
     */
    @Nonnull
    private static MmoDialoguePayload payloadFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull Player player) {
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // peekComponent may return null for a player without a quest store; in that case no store
        // is created and no self-heal runs.
        ZigProgressComponent quests = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, ZigProgressComponent.TYPE);
        if (quests != null) {
            // The self-heal runs before the payload is captured, so conditions and actions see the
            // repaired store.
            QuestService.selfHeal(store, ref, quests);
        }
        return new MmoDialoguePayload(quests, skills);
    }
}
