// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.function.Function;

import javax.annotation.Nonnull;

/** What a host hands a page that takes nothing but its theme: how the page is themed. */
public abstract class ThemedPageDeps {

    /** Appends a page template and themes its frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    private final Theme theme;

    protected ThemedPageDeps(@Nonnull Theme theme) {
        this.theme = theme;
    }

    /** A builder whose {@code build()} hands the chosen theme to {@code make}. */
    @Nonnull
    protected static <D extends ThemedPageDeps> Builder<D> builderOf(@Nonnull Function<Theme, D> make) {
        return new Builder<>(make);
    }

    @Nonnull
    public Theme theme() {
        return theme;
    }

    public static final class Builder<D extends ThemedPageDeps> {
        private final Function<Theme, D> make;
        private Theme theme = (cmd, template, frames) -> cmd.append(template);

        private Builder(@Nonnull Function<Theme, D> make) {
            this.make = make;
        }

        @Nonnull
        public Builder<D> theme(@Nonnull Theme v) {
            theme = v;
            return this;
        }

        @Nonnull
        public D build() {
            return make.apply(theme);
        }
    }
}
