// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Objectives of a content pool grouped by the kind they listen to, so an event reaches only the quests or
 * achievements that can use it. Immutable: an engine builds a new index when its pool changes.
 */
public final class ObjectiveIndex {

    /** One objective of one piece of content (a quest or an achievement), {@code ownerId} being that content's id. */
    public record Entry(@Nonnull String ownerId, @Nonnull ObjectiveDef objective) {
    }

    public static final ObjectiveIndex EMPTY = new ObjectiveIndex(Map.of());

    private final Map<String, List<Entry>> byKind;

    private ObjectiveIndex(Map<String, List<Entry>> byKind) {
        this.byKind = byKind;
    }

    /** Builds an index from content id → objectives. */
    @Nonnull
    public static ObjectiveIndex of(@Nonnull Map<String, ? extends List<ObjectiveDef>> objectivesByContent) {
        Map<String, List<Entry>> out = new LinkedHashMap<>();
        for (Map.Entry<String, ? extends List<ObjectiveDef>> e : objectivesByContent.entrySet()) {
            for (ObjectiveDef def : e.getValue()) {
                out.computeIfAbsent(def.kind(), k -> new ArrayList<>()).add(new Entry(e.getKey(), def));
            }
        }
        out.replaceAll((k, v) -> List.copyOf(v));
        return new ObjectiveIndex(Collections.unmodifiableMap(out));
    }

    @Nonnull
    public List<Entry> forKind(@Nonnull String kindId) {
        List<Entry> l = byKind.get(kindId.trim().toUpperCase(Locale.ROOT));
        return l == null ? List.of() : l;
    }

    /** The kinds at least one objective listens to. */
    @Nonnull
    public Set<String> listenedKinds() {
        return byKind.keySet();
    }

    public boolean isEmpty() {
        return byKind.isEmpty();
    }
}
