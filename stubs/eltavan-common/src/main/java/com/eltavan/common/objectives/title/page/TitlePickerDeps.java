// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.title.page;

import com.eltavan.common.ui.ThemedPageDeps;

import javax.annotation.Nonnull;

/** What a host hands the title picker: how the page is themed. */
public final class TitlePickerDeps extends ThemedPageDeps {

    public static final TitlePickerDeps DEFAULT = builder().build();

    private TitlePickerDeps(@Nonnull Theme theme) {
        super(theme);
    }

    @Nonnull
    public static Builder<TitlePickerDeps> builder() {
        return builderOf(TitlePickerDeps::new);
    }
}
