// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.admin;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.hud.TrackedQuestHuds;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.QuestProgressStore;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Admin resets of a player's quest state: one quest, or every quest the player has any record of. */
public final class QuestAdminOps {

    private QuestAdminOps() {}

    /** Forgets every quest of the subject, completion records included; returns how many were reset. */
    public static int resetAll(@Nonnull Subject subject, @Nullable Store<EntityStore> store,
                               @Nullable Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        QuestEngine engine = ProgressionRuntime.quests();
        Set<String> ids = Set.copyOf(engine.store().knownQuestIds(subject));
        ProgressionRuntime.questScope().run(subject, s -> {
            for (String id : ids) wipe(engine, s, id);
        });
        ProgressionDefaults.flush(subject);
        if (store != null && ref != null && ref.isValid()) TrackedQuestHuds.refresh(store, ref);
        else repaint(playerRef);
        return ids.size();
    }

    /** Forgets one quest of the subject, its completion record included. */
    public static void resetOne(@Nonnull Subject subject, @Nonnull String questId, @Nullable PlayerRef playerRef) {
        QuestEngine engine = ProgressionRuntime.quests();
        ProgressionRuntime.questScope().run(subject, s -> wipe(engine, s, questId));
        ProgressionDefaults.flush(subject);
        repaint(playerRef);
    }

    private static void wipe(@Nonnull QuestEngine engine, @Nonnull Subject subject, @Nonnull String questId) {
        engine.clearQuest(subject, questId);
        engine.store().setCompletions(subject, questId, QuestProgressStore.CompletionRecord.NONE);
    }

    private static void repaint(@Nullable PlayerRef playerRef) {
        Player player = playerRef == null ? null : PlayerAccess.player(playerRef);
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        if (ref != null && ref.isValid()) TrackedQuestHuds.refresh(ref.getStore(), ref);
    }
}
