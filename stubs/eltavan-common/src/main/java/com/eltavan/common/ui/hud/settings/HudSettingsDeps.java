// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.settings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** What a consumer mod hands the HUD settings pages: who may open them, and how they are themed. */
public final class HudSettingsDeps {

    /** Whether a player may open and use the pages. */
    @FunctionalInterface
    public interface Audience {
        boolean allows(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player);
    }

    /** Appends a page template and themes the given frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    /** Everyone, plain template. */
    public static final HudSettingsDeps DEFAULT = builder().build();

    private final Audience audience;
    private final Theme theme;

    private HudSettingsDeps(@Nonnull Audience audience, @Nonnull Theme theme) {
        this.audience = audience;
        this.theme = theme;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull
    public Audience audience() {
        return audience;
    }

    @Nonnull
    public Theme theme() {
        return theme;
    }

    /** Builder; an unset audience lets everyone in and an unset theme appends the template plainly. */
    public static final class Builder {
        private Audience audience = (store, ref, player) -> true;
        private Theme theme = (cmd, template, frames) -> cmd.append(template);

        private Builder() {
        }

        @Nonnull
        public Builder audience(@Nonnull Audience audience) {
            this.audience = audience;
            return this;
        }

        @Nonnull
        public Builder theme(@Nonnull Theme theme) {
            this.theme = theme;
            return this;
        }

        @Nonnull
        public HudSettingsDeps build() {
            return new HudSettingsDeps(audience, theme);
        }
    }
}
