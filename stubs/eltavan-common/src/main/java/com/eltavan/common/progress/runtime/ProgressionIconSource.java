// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.progress.ObjectiveDef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The icon an objective is shown with in the shared pages, or null for the page's default. */
@FunctionalInterface
public interface ProgressionIconSource {
    @Nullable
    IconSpec objectiveIcon(@Nonnull String contentId, @Nonnull ObjectiveDef objective);
}
