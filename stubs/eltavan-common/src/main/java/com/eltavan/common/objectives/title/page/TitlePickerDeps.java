// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.title.page;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;

/** What a host hands the title picker: how the page is themed. */
public final class TitlePickerDeps {

    /** Appends a page template and themes its frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    public static final TitlePickerDeps DEFAULT = builder().build();

    private final Theme theme;

    private TitlePickerDeps(@Nonnull Theme theme) {
        this.theme = theme;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull
    public Theme theme() {
        return theme;
    }

    public static final class Builder {
        private Theme theme = (cmd, template, frames) -> cmd.append(template);

        private Builder() {
        }

        @Nonnull
        public Builder theme(@Nonnull Theme v) {
            theme = v;
            return this;
        }

        @Nonnull
        public TitlePickerDeps build() {
            return new TitlePickerDeps(theme);
        }
    }
}
