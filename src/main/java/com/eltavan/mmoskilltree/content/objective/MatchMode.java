/*
 * Mirrors the shared progress engine's MatchMode one to one, converting in both directions so that
 * objective code can keep its own enum while all comparison logic runs on the engine's type.
 * Parsing a string is delegated to the engine's parser, and the result is mapped back. A null
 * engine value falls back to CONTAINS unless a fallback is passed.
 */
package com.eltavan.mmoskilltree.content.objective;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a node objective's {@code target} is compared to the identifier an event presents.
 */
public enum MatchMode {
    /** Full-string match. */
    EXACT,
    /** Substring containment (the default). */
    CONTAINS,
    /** Prefix match. */
    PREFIX;

    @Nonnull
    public static MatchMode fromString(@Nullable String name) {
        // Any engine result is mapped back by the single-argument fromEngine, so a null engine
        // result becomes CONTAINS.
        return fromEngine(com.eltavan.common.progress.MatchMode.fromString(name));
    }

    @Nonnull
    public static MatchMode fromString(@Nullable String name, @Nonnull MatchMode fallback) {
        // The fallback is converted to engine form first, so the engine parser receives a value of
        // its own type.
        return fromEngine(com.eltavan.common.progress.MatchMode.fromString(name, fallback.toEngine()));
    }

    @Nonnull
    public com.eltavan.common.progress.MatchMode toEngine() {
        // The switch expressions here and in fromEngine name every constant with no default, so a
        // constant added to either enum will not compile until both switches map it.
        return switch (this) {
            case EXACT -> com.eltavan.common.progress.MatchMode.EXACT;
            case CONTAINS -> com.eltavan.common.progress.MatchMode.CONTAINS;
            case PREFIX -> com.eltavan.common.progress.MatchMode.PREFIX;
        };
    }

    @Nonnull
    public static MatchMode fromEngine(@Nullable com.eltavan.common.progress.MatchMode engine) {
        return fromEngine(engine, CONTAINS);
    }

    @Nonnull
    public static MatchMode fromEngine(@Nullable com.eltavan.common.progress.MatchMode engine,
            @Nonnull MatchMode fallback) {
        // A null becomes the caller's fallback rather than an exception, so callers can pass
        // optional engine fields directly.
        if (engine == null) return fallback;
        return switch (engine) {
            case EXACT -> EXACT;
            case PREFIX -> PREFIX;
            case CONTAINS -> CONTAINS;
        };
    }
}
