// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.eltavan.common.quest.Quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The resolved quest catalog, by id in load order. Immutable; a reload publishes a new pool. */
public final class QuestPool {


    private final Map<String, QuestDefinition> definitions;
    private final List<Quest> quests;

    public QuestPool(@Nonnull Collection<QuestDefinition> definitions) {
        Map<String, QuestDefinition> byId = new LinkedHashMap<>();
        for (QuestDefinition d : definitions) byId.put(d.id(), d);
        this.definitions = Collections.unmodifiableMap(byId);
        List<Quest> qs = new ArrayList<>(byId.size());
        for (QuestDefinition d : byId.values()) qs.add(d.quest());
        this.quests = Collections.unmodifiableList(qs);
    }

    @Nonnull
    public Map<String, QuestDefinition> definitions() {
        return definitions;
    }

    /** The definition for an id (exact, then lower-cased); null when unknown. */
    @Nullable
    public QuestDefinition definition(@Nullable String id) {
        if (id == null) return null;
        QuestDefinition d = definitions.get(id);
        return d != null ? d : definitions.get(id.trim().toLowerCase(Locale.ROOT));
    }

    @Nullable
    public Quest quest(@Nullable String id) {
        QuestDefinition d = definition(id);
        return d == null ? null : d.quest();
    }

    @Nonnull
    public List<Quest> quests() {
        return quests;
    }

    public int size() {
        return definitions.size();
    }
}
