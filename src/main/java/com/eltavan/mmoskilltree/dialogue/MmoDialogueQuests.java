package com.eltavan.mmoskilltree.dialogue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.dialogue.DialogueContext;
import com.eltavan.common.objectives.dialogue.RuntimeDialogueQuests;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.quest.MmoQuestSubject;
import com.eltavan.mmoskilltree.quest.QuestService;

import javax.annotation.Nonnull;

/**
 * The MMOSkillTree mod's own dialogue condition vocabulary. Quest conditions are evaluated against a subject built from the
 * {@link MmoDialoguePayload} captured for the conversation.
 */
public final class MmoDialogueQuests extends RuntimeDialogueQuests {

    /** Stateless singleton. */
    public static final MmoDialogueQuests INSTANCE = new MmoDialogueQuests();

    private MmoDialogueQuests() {}

    /** Builds the {@link Subject} for a gate evaluation from the talker's captured component state. */
    @Override
    @Nonnull
    public Subject subject(@Nonnull DialogueContext ctx) {
        // A missing payload is treated like an empty one, so conditions still evaluate instead of
        // throwing.
        MmoDialoguePayload payload = ctx.payload(MmoDialoguePayload.class);
        ZigProgressComponent quests = payload != null ? payload.quests() : null;
        // If the store or ref can't be resolved, whatever wasn't resolved stays null.
        Player player = ctx.player();
        Store<EntityStore> store = null;
        Ref<EntityStore> ref = null;
        // Throwable is caught on purpose, so any failure while resolving the store or ref leaves
        // both null and the evaluation still runs. If ctx.store() succeeds but ctx.ref() fails,
        // store stays set and only ref is null.
        try {
            store = ctx.store();
            ref = ctx.ref();
        } catch (Throwable ignored) {
            // fail-open: evaluate without the unresolved store/ref
        }
        // Without a quest store, a fresh empty ZigProgressComponent stands in, so quest gates
        // evaluate as if the player had no quest progress. It is not saved to the player.
        return MmoQuestSubject.live(quests != null ? quests : new ZigProgressComponent(), store, ref, player,
                payload != null ? payload.skills() : null,
                QuestService.possessionProbeFor(player)).toSubject();
    }
}
