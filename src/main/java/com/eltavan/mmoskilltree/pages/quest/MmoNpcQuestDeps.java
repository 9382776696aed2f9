package com.eltavan.mmoskilltree.pages.quest;

import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.common.objectives.questlist.NpcQuestPageDeps;
import com.eltavan.common.objectives.questlist.NpcQuestPages;
import com.eltavan.common.ui.kit.LedgerContributions;
import com.eltavan.mmoskilltree.pages.achievement.MmoStatistics;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;

import javax.annotation.Nonnull;

/**
 * Wires the shared NPC quest-menu engine to the MMO hub look. The theme hook appends the
 * template first, then applies the MMO retint to its frame.
 */
public final class MmoNpcQuestDeps {

    /**
     * Volatile, but every read and write goes through the synchronized get().
     */
    private static volatile NpcQuestPageDeps deps;

    private MmoNpcQuestDeps() {
    }

    /**
     * Installs the NPC quest-menu deps ({@link NpcQuestPages}) and the matching objective-book
     * deps ({@link ObjectiveBookPages}), then contributes the MMO statistics source
     * ({@link MmoStatistics}) to the shared {@link LedgerContributions} statistics slot.
     */
    public static void register() {
        // Method references are passed instead of instances, so each engine builds its deps lazily
        // on first use, not at register time.
        NpcQuestPages.deps(MmoNpcQuestDeps::get);
        ObjectiveBookPages.deps(MmoObjectiveBookDeps::get);
        // This key has to match the statistics slot name the shared ledger expects.
        LedgerContributions.contribute("ziggfreedcommon:statistics", MmoStatistics.SOURCE);
    }

    /** Built lazily on first use. */
    @Nonnull
    public static synchronized NpcQuestPageDeps get() {
        // Built once under the class lock, and never reset after that.
        if (deps == null) {
            deps = NpcQuestPageDeps.builder()
                    .theme((cmd, template, frameSelector) -> {
                        // The template has to be appended before the retint so that the frame
                        // selector matches elements that already exist.
                        cmd.append(template);
                        ThemeRetint.applyTheme(cmd, ThemeRetint.frame(frameSelector));
                    })
                    .build();
        }
        return deps;
    }
}
