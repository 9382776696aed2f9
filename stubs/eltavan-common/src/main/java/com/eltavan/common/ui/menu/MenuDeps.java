// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.menu;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.theme.Palette;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the menu consumer hands the shared rail: the section it shows, the landing destination
 * (opened by the rail's heading), the branding and theme hooks and the rail palette.
 */
public final class MenuDeps {

    /** Paints the consumer's branding; {@code titleRow} asks for the title-row form. */
    @FunctionalInterface
    public interface Branding {
        void paint(@Nonnull UICommandBuilder cmd, boolean titleRow);
    }

    /** Appends a template and themes the given frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    private final MenuSection section;
    @Nullable
    private final Destination landing;
    @Nullable
    private final Branding branding;
    @Nullable
    private final Theme theme;
    @Nullable
    private final Palette palette;

    private MenuDeps(Builder b) {
        this.section = Objects.requireNonNull(b.section, "section");
        this.landing = b.landing;
        this.branding = b.branding;
        this.theme = b.theme;
        this.palette = b.palette;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull
    public MenuSection section() {
        return section;
    }

    @Nullable
    public Destination landing() {
        return landing;
    }

    @Nullable
    public Branding branding() {
        return branding;
    }

    @Nullable
    public Theme theme() {
        return theme;
    }

    @Nullable
    public Palette palette() {
        return palette;
    }

    /** Builder; only the section is required. */
    public static final class Builder {
        private MenuSection section;
        private Destination landing;
        private Branding branding;
        private Theme theme;
        private Palette palette;

        private Builder() {
        }

        @Nonnull
        public Builder section(@Nonnull MenuSection section) {
            this.section = section;
            return this;
        }

        @Nonnull
        public Builder landing(@Nullable Destination landing) {
            this.landing = landing;
            return this;
        }

        @Nonnull
        public Builder branding(@Nullable Branding branding) {
            this.branding = branding;
            return this;
        }

        @Nonnull
        public Builder theme(@Nullable Theme theme) {
            this.theme = theme;
            return this;
        }

        @Nonnull
        public Builder palette(@Nullable Palette palette) {
            this.palette = palette;
            return this;
        }

        @Nonnull
        public MenuDeps build() {
            return new MenuDeps(this);
        }
    }
}
