// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Expands generator axes through the {@link QuestEnumeratorRegistry}. An axis source value is the source id followed
 * by optional filters: {@code "mmoskilltree:skills"} or {@code "mmoskilltree:skills?Category=Combat&X=Y"}.
 */
public final class QuestGeneratorExpander {

    private QuestGeneratorExpander() {}

    /** The values of an axis source value; empty for an unknown source. */
    @Nonnull
    public static Function<String, List<String>> axisValues(@Nonnull QuestEnumeratorRegistry registry) {
        return source -> {
            String id = source;
            Map<String, String> filter = new LinkedHashMap<>();
            int q = source.indexOf('?');
            if (q >= 0) {
                id = source.substring(0, q);
                for (String pair : source.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) filter.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            List<String> out = new ArrayList<>();
            for (QuestAxisRow row : registry.rows(id.trim(), filter)) out.add(row.value());
            return out;
        };
    }
}
