// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What the host plugs into the shop and board pages: theming, currency names and title arguments. */
public final class CommercePageDeps {

    /** Appends a page template themed around a frame selector. */
    @FunctionalInterface
    public interface Theme {
        void append(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String frameSelector);
    }

    public static final CommercePageDeps DEFAULT = builder().build();

    private final Theme theme;
    @Nullable
    private final CurrencyText.Source currencyNames;
    @Nullable
    private final Function<String, Object> titleArgs;

    private CommercePageDeps(@Nonnull Builder b) {
        this.theme = b.theme;
        this.currencyNames = b.currencyNames;
        this.titleArgs = b.titleArgs;
    }

    @Nonnull public Theme theme() { return theme; }

    @Nullable public CurrencyText.Source currencyNames() { return currencyNames; }

    @Nullable public Function<String, Object> titleArgs() { return titleArgs; }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Theme theme = (cmd, template, frame) -> cmd.append(template);
        private CurrencyText.Source currencyNames;
        private Function<String, Object> titleArgs;

        @Nonnull public Builder theme(@Nonnull Theme v) { theme = v; return this; }

        @Nonnull public Builder currencyNames(@Nullable CurrencyText.Source v) { currencyNames = v; return this; }

        @Nonnull public Builder titleArgs(@Nullable Function<String, Object> v) { titleArgs = v; return this; }

        @Nonnull
        public CommercePageDeps build() {
            return new CommercePageDeps(this);
        }
    }
}
