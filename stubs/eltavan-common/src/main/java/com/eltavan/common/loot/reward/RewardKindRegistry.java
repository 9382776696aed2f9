// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.subject.Subject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reward kinds by id (case-insensitive): the handler that pays each kind, plus authoring tokens that expand a short
 * spec (for example {@code xp} with a skill) into a full one.
 */
public final class RewardKindRegistry {

    private final Map<String, RewardHandler> handlers = new LinkedHashMap<>();
    private final Map<String, Function<String, RewardSpec>> authoring = new LinkedHashMap<>();

    private static String key(@Nonnull String kind) {
        return kind.trim().toLowerCase(Locale.ROOT);
    }

    /** Registers (or replaces) the handler of a kind. */
    public synchronized void register(@Nonnull String kind, @Nonnull RewardHandler handler) {
        handlers.put(key(kind), handler);
    }

    /** Registers an authoring token: a spec of kind {@code token} expands to {@code expand(argument)}. */
    public synchronized void registerAuthoring(@Nonnull String token, @Nonnull Function<String, RewardSpec> expand) {
        authoring.put(key(token), expand);
    }

    /**
     * The handler of a kind; for an authoring token, one that expands the spec first and hands it to the expansion's
     * handler, as the payout does.
     */
    @Nullable
    public synchronized RewardHandler handler(@Nullable String kind) {
        if (kind == null) return null;
        RewardHandler handler = handlers.get(key(kind));
        if (handler != null || !authoring.containsKey(key(kind))) return handler;
        return new RewardHandler() {
            @Override
            public boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
                RewardSpec expanded = expand(spec);
                RewardHandler h = handlers.get(key(expanded.kind()));
                return h != null && h.grant(expanded, subject, sourceId);
            }

            @Nullable
            @Override
            public String retryCommand(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
                RewardSpec expanded = expand(spec);
                RewardHandler h = handlers.get(key(expanded.kind()));
                return h == null ? null : h.retryCommand(expanded, subject, sourceId);
            }
        };
    }

    /** True when a handler or an authoring token answers to {@code kind}. */
    public synchronized boolean isRegistered(@Nullable String kind) {
        if (kind == null) return false;
        String k = key(kind);
        return handlers.containsKey(k) || authoring.containsKey(k);
    }

    /**
     * The spec with its authoring token expanded: the token's argument is the {@code skill} param (else {@code id}),
     * and the original params stay available under the expansion's own params. A spec that is no token comes back
     * as it is.
     */
    @Nonnull
    public RewardSpec expand(@Nonnull RewardSpec spec) {
        Function<String, RewardSpec> token;
        synchronized (this) {
            token = authoring.get(key(spec.kind()));
        }
        if (token == null) return spec;
        String argument = spec.param("skill") != null ? spec.param("skill") : spec.paramOr("id", "");
        RewardSpec expanded = token.apply(argument);
        Map<String, String> params = new LinkedHashMap<>(spec.params());
        params.putAll(expanded.params());
        return RewardSpec.of(expanded.kind(), params).withConditions(spec.conditions());
    }
}
