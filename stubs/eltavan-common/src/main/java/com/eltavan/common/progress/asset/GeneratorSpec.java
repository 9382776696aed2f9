// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A content generator: one child body per combination of its axes, each child id spelled by the id pattern, each
 * body the child template with its {@code {token}} placeholders filled in, each deriving from the base.
 */
public interface GeneratorSpec {

    @Nonnull
    String generatorId();

    boolean isEnabled();

    @Nullable
    String getBase();

    @Nullable
    String getIdPattern();

    @Nonnull
    GeneratorAxisAsset[] axesOrEmpty();

    @Nullable
    JsonObject getChild();
}
