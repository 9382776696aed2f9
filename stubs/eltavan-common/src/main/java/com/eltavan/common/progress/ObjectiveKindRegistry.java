// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The objective kinds the runtime knows: the built-in kinds (those the shared producers and engines publish),
 * kinds registered by an owner plug-in, and aliases (an authored kind that runs as another kind, with its
 * targets rewritten).
 */
public final class ObjectiveKindRegistry {

    /** Kinds the runtime itself produces or settles. */
    private static final Set<String> BUILT_IN = Set.of(
            "BREAK_BLOCK", "PLACE_BLOCK", "CRAFT_ITEM", "KILL_ENTITY", "PICKUP_ITEM",
            "TALK_TO_NPC", "TURN_IN", "COMPLETE_QUEST", "STAT_THRESHOLD");
    private static final Set<String> BUILT_IN_VALUE_BASED = Set.of("STAT_THRESHOLD");

    /** An authored kind that runs as {@link #runsAs()}; each authored target goes through the rewrite. */
    public record Alias(@Nonnull String kind, @Nonnull String runsAs, @Nonnull String owner,
                        @Nonnull UnaryOperator<String> rewrite) {
        @Nonnull
        public String rewriteTarget(@Nullable String target) {
            String out = rewrite.apply(target == null ? "" : target);
            return out == null ? "" : out;
        }
    }

    private final Map<String, ObjectiveKind> kinds = new ConcurrentHashMap<>();
    private final Map<String, Alias> aliases = new ConcurrentHashMap<>();

    public ObjectiveKindRegistry() {
        for (String id : BUILT_IN) {
            kinds.put(id, new ObjectiveKind(id, "EltavanCommon", BUILT_IN_VALUE_BASED.contains(id), true,
                    ObjectiveKind.Presentation.defaultFor(id)));
        }
    }

    private static String norm(@Nonnull String id) {
        return id.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isBuiltIn(@Nullable String kindId) {
        return kindId != null && BUILT_IN.contains(norm(kindId));
    }

    public boolean isRegistered(@Nullable String kindId) {
        return kindId != null && kinds.containsKey(norm(kindId));
    }

    /**
     * Registers a kind for {@code owner}. A kind already registered keeps its first owner.
     *
     * @return the kind as registered
     */
    @Nonnull
    public ObjectiveKind register(@Nonnull String kindId, @Nonnull String owner, boolean valueBased,
                                  boolean questProducible) {
        String id = norm(kindId);
        return kinds.computeIfAbsent(id, k -> new ObjectiveKind(k, owner, valueBased, questProducible,
                ObjectiveKind.Presentation.defaultFor(k)));
    }

    /** Makes {@code kindId} run as {@code runsAs}, its targets rewritten by {@code rewrite}; replaces an older alias. */
    @Nonnull
    public Alias alias(@Nonnull String kindId, @Nonnull String runsAs, @Nonnull String owner,
                       @Nonnull UnaryOperator<String> rewrite) {
        Alias a = new Alias(norm(kindId), norm(runsAs), owner, rewrite);
        aliases.put(a.kind(), a);
        return a;
    }

    @Nullable
    public Alias alias(@Nullable String kindId) {
        return kindId == null ? null : aliases.get(norm(kindId));
    }

    @Nullable
    public ObjectiveKind kind(@Nullable String kindId) {
        return kindId == null ? null : kinds.get(norm(kindId));
    }

    /** Whether progress of this kind keeps the highest value seen rather than a sum. */
    public boolean isValueBased(@Nullable String kindId) {
        ObjectiveKind k = kind(kindId);
        return k != null && k.valueBased();
    }

    @Nonnull
    public Collection<ObjectiveKind> all() {
        return List.copyOf(kinds.values());
    }
}
