// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.param;

import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.meta.MetaKey;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Carries a {@link CastScope} on an interaction context's meta store, under one meta key. */
public final class CastScopes {

    private static volatile MetaKey<CastScope> key;

    private CastScopes() {}

    /** Creates the meta key; idempotent. */
    public static synchronized void install() {
        if (key == null) key = new MetaKey<>("CastScope");
    }

    @Nonnull
    private static MetaKey<CastScope> key() {
        if (key == null) install();
        return key;
    }

    /** The scope the context carries, or null. */
    @Nullable
    public static CastScope read(@Nullable InteractionContext ctx) {
        return ctx == null ? null : ctx.getMetaStore().getMetaObject(key());
    }

    /** A context decorator that puts the scope on the context (a null scope clears it). */
    @Nonnull
    public static Consumer<InteractionContext> decorator(@Nullable CastScope scope) {
        MetaKey<CastScope> k = key();
        return ctx -> {
            if (scope == null) ctx.getMetaStore().removeMetaObject(k);
            else ctx.getMetaStore().putMetaObject(k, scope);
        };
    }
}
