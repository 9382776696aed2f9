// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.questlist;

import com.eltavan.common.ui.ThemedPageDeps;

import javax.annotation.Nonnull;

/** What a host hands the NPC quest menu: how the page is themed. */
public final class NpcQuestPageDeps extends ThemedPageDeps {

    public static final NpcQuestPageDeps DEFAULT = builder().build();

    private NpcQuestPageDeps(@Nonnull Theme theme) {
        super(theme);
    }

    @Nonnull
    public static Builder<NpcQuestPageDeps> builder() {
        return builderOf(NpcQuestPageDeps::new);
    }
}
