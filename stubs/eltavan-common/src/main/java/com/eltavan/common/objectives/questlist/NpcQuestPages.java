// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.questlist;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.book.ObjectiveBookPage;
import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Opens an NPC's quest menu: the objective book's quest journal cut down to the quests that NPC gives or takes in. */
public final class NpcQuestPages {

    private static volatile Supplier<NpcQuestPageDeps> deps;

    private NpcQuestPages() {}

    public static void deps(@Nullable Supplier<NpcQuestPageDeps> supplier) {
        deps = supplier;
    }

    @Nonnull
    public static NpcQuestPageDeps resolvedDeps() {
        Supplier<NpcQuestPageDeps> s = deps;
        NpcQuestPageDeps d = s == null ? null : s.get();
        return d != null ? d : NpcQuestPageDeps.DEFAULT;
    }

    /** Whether any quest names the NPC as its giver or turn-in NPC. */
    public static boolean hasQuests(@Nonnull String npcId) {
        for (Quest q : ProgressionRuntime.quests().pool().quests()) {
            if (npcId.equalsIgnoreCase(q.npcViewId()) || npcId.equalsIgnoreCase(q.turnInNpcId())) return true;
        }
        return false;
    }

    /** False when the NPC gives no quest, the player keeps no quests, or quests are off for the player. */
    public static boolean open(@Nonnull String npcId, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull Player player) {
        if (npcId.isBlank() || !hasQuests(npcId)) return false;
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        if (playerRef == null || subject == null || !ProgressionRuntime.systemEnabled(ProgressionSystem.QUEST, subject)) {
            return false;
        }
        NpcQuestPageDeps.Theme theme = resolvedDeps().theme();
        player.getPageManager().openCustomPage(ref, store, new ObjectiveBookPage(playerRef, ObjectiveBookPages.QUESTS,
                npcId.trim(), theme::apply));
        return true;
    }
}
