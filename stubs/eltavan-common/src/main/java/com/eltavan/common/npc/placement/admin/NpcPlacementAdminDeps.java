// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** What a host hands the placement admin pages: who may open them, how they are themed, and where Back goes. */
public final class NpcPlacementAdminDeps {

    /** A check or an action on the viewing player. */
    @FunctionalInterface
    public interface PlayerAction {
        boolean apply(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player);
    }

    /** Appends a page template and themes its frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    /** Nobody may open the pages; no Back. */
    public static final NpcPlacementAdminDeps DEFAULT = builder().build();

    private final PlayerAction audience;
    private final Theme theme;
    private final PlayerAction back;

    private NpcPlacementAdminDeps(Builder b) {
        this.audience = b.audience;
        this.theme = b.theme;
        this.back = b.back;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull public PlayerAction audience() { return audience; }
    @Nonnull public Theme theme() { return theme; }
    @Nonnull public PlayerAction back() { return back; }

    public static final class Builder {
        private PlayerAction audience = (store, ref, player) -> false;
        private Theme theme = (cmd, template, frames) -> cmd.append(template);
        private PlayerAction back = (store, ref, player) -> false;

        private Builder() {}

        public Builder audience(@Nonnull PlayerAction v) { audience = v; return this; }
        public Builder theme(@Nonnull Theme v) { theme = v; return this; }
        public Builder back(@Nonnull PlayerAction v) { back = v; return this; }

        @Nonnull
        public NpcPlacementAdminDeps build() {
            return new NpcPlacementAdminDeps(this);
        }
    }
}
