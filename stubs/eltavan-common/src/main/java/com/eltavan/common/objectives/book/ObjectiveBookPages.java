// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.book;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Opens the objective book on its {@code quests} or {@code achievements} tab, with the host's deps. */
public final class ObjectiveBookPages {

    public static final String QUESTS = "quests";
    public static final String ACHIEVEMENTS = "achievements";

    private static volatile Supplier<ObjectiveBookDeps> deps;

    private ObjectiveBookPages() {}

    /** Installs the host's deps (read on every open). */
    public static void deps(@Nullable Supplier<ObjectiveBookDeps> supplier) {
        deps = supplier;
    }

    /** The host's deps, or the shared defaults. */
    @Nonnull
    public static ObjectiveBookDeps resolvedDeps() {
        Supplier<ObjectiveBookDeps> s = deps;
        ObjectiveBookDeps d = s == null ? null : s.get();
        return d != null ? d : ObjectiveBookDeps.DEFAULT;
    }

    /**
     * Opens the book on a tab. False when the tab is unknown, the player has no subject for that system, or the
     * system is switched off for the player.
     */
    public static boolean open(@Nonnull String tab, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull Player player) {
        String t = tab.trim().toLowerCase(Locale.ROOT);
        ProgressionSystem system = QUESTS.equals(t) ? ProgressionSystem.QUEST
                : ACHIEVEMENTS.equals(t) ? ProgressionSystem.ACHIEVEMENT : null;
        if (system == null) return false;
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return false;
        Subject subject = system == ProgressionSystem.QUEST
                ? ProgressionRuntime.subjects().questSubject(store, ref)
                : ProgressionRuntime.subjects().achievementSubject(store, ref);
        if (subject == null || !ProgressionRuntime.systemEnabled(system, subject)) return false;
        player.getPageManager().openCustomPage(ref, store, new ObjectiveBookPage(playerRef, t, null, resolvedDeps().theme()));
        return true;
    }
}
