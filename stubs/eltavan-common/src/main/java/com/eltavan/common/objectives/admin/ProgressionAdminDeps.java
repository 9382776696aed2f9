// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** What a host hands the progression admin page: who may open it, its theme, and where "back" goes. */
public final class ProgressionAdminDeps {

    /** Whether a player may open and use the page. */
    @FunctionalInterface
    public interface Audience {
        boolean allows(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player);
    }

    /** Appends a page template and themes its frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    /** Opens the page "back" leads to; false when none opened. */
    @FunctionalInterface
    public interface Back {
        boolean open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player);
    }

    private final Audience audience;
    private final Theme theme;
    private final Back back;

    private ProgressionAdminDeps(Builder b) {
        audience = b.audience;
        theme = b.theme;
        back = b.back;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull public Audience audience() { return audience; }
    @Nonnull public Theme theme() { return theme; }
    @Nonnull public Back back() { return back; }

    /** Unset: nobody may open it (it switches server systems), plain template, no back page. */
    public static final class Builder {
        private Audience audience = (store, ref, player) -> false;
        private Theme theme = (cmd, template, frames) -> cmd.append(template);
        private Back back = (store, ref, player) -> false;

        private Builder() {
        }

        public Builder audience(@Nonnull Audience v) { audience = v; return this; }
        public Builder theme(@Nonnull Theme v) { theme = v; return this; }
        public Builder back(@Nonnull Back v) { back = v; return this; }

        @Nonnull
        public ProgressionAdminDeps build() {
            return new ProgressionAdminDeps(this);
        }
    }
}
