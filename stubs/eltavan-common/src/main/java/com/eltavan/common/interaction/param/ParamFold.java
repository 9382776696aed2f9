// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.param;

import com.hypixel.hytale.server.core.entity.InteractionContext;

import java.util.function.ToDoubleFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Folds authored numbers of a namespace through the host's resolver, for the cast scope of the firing context.
 * Without a resolver (or when it throws) the base is kept.
 */
public final class ParamFold {

    private final String namespace;
    private volatile ToDoubleFunction<ParamFoldRequest> resolver;

    public ParamFold(@Nonnull String namespace) {
        this.namespace = namespace;
    }

    public void setResolver(@Nullable ToDoubleFunction<ParamFoldRequest> resolver) {
        this.resolver = resolver;
    }

    /** The folded value of {@code base} under {@code paramKey} for the context's cast scope. */
    public double fold(@Nullable InteractionContext ctx, @Nonnull String paramKey, double base) {
        ToDoubleFunction<ParamFoldRequest> r = resolver;
        if (r == null) return base;
        try {
            return r.applyAsDouble(new ParamFoldRequest(namespace, paramKey, base, CastScopes.read(ctx)));
        } catch (RuntimeException e) {
            return base;
        }
    }
}
