// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.gate;

import com.eltavan.common.subject.Subject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The custom gate kinds a gate's {@code Custom} block may name ({@code kind id → params}), each registered by an
 * owner with its test. A custom condition of an unregistered kind never passes.
 */
public final class GateKindRegistry {

    /** The test of one custom gate kind. */
    @FunctionalInterface
    public interface GateKind {
        boolean test(@Nonnull Subject subject, @Nonnull Map<String, String> params);
    }

    public record Registration(@Nonnull String id, @Nonnull String owner, @Nonnull GateKind kind) {
    }

    private final Map<String, Registration> kinds = new ConcurrentHashMap<>();

    private static String norm(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }

    /** Registers a kind; a kind already registered keeps its first owner. Returns whether this call registered it. */
    public boolean register(@Nonnull String kindId, @Nonnull String owner, @Nonnull GateKind kind) {
        return kinds.putIfAbsent(norm(kindId), new Registration(norm(kindId), owner, kind)) == null;
    }

    public boolean isRegistered(@Nullable String kindId) {
        return kindId != null && kinds.containsKey(norm(kindId));
    }

    @Nullable
    public Registration kind(@Nullable String kindId) {
        return kindId == null ? null : kinds.get(norm(kindId));
    }

    @Nonnull
    public Set<String> ids() {
        return Set.copyOf(kinds.keySet());
    }

    /** The custom condition's verdict; false for an unknown kind. */
    public boolean test(@Nonnull String kindId, @Nonnull Subject subject, @Nullable Map<String, String> params) {
        Registration r = kind(kindId);
        return r != null && r.kind().test(subject, params == null ? Map.of() : params);
    }
}
