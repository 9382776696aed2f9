// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.achievement.Achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The resolved achievement catalog, by id in load order. Immutable. */
public final class AchievementPool {

    public static final AchievementPool EMPTY = new AchievementPool(List.of());

    private final Map<String, AchievementDefinition> definitions;

    public AchievementPool(@Nonnull Collection<AchievementDefinition> definitions) {
        Map<String, AchievementDefinition> byId = new LinkedHashMap<>();
        for (AchievementDefinition d : definitions) byId.put(d.id(), d);
        this.definitions = Collections.unmodifiableMap(byId);
    }

    @Nonnull
    public Map<String, AchievementDefinition> definitions() {
        return definitions;
    }

    @Nullable
    public AchievementDefinition definition(@Nullable String id) {
        if (id == null) return null;
        AchievementDefinition d = definitions.get(id);
        return d != null ? d : definitions.get(id.trim().toLowerCase(Locale.ROOT));
    }

    @Nonnull
    public List<Achievement> achievements() {
        List<Achievement> out = new ArrayList<>(definitions.size());
        for (AchievementDefinition d : definitions.values()) out.add(d.achievement());
        return out;
    }

    public int size() {
        return definitions.size();
    }
}
