// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.gate;

import com.eltavan.common.factor.FactorCondition;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One set of leaf conditions, all required: factor conditions, a permission node, completed quests and custom
 * gate kinds ({@code kind id → params}). Immutable.
 */
public class GateClause {

    protected FactorCondition[] factors;
    protected String permission;
    protected String[] quests;
    protected Map<String, Map<String, String>> custom;

    protected GateClause() {
    }

    protected GateClause(@Nullable FactorCondition[] factors, @Nullable String permission, @Nullable String[] quests,
                         @Nullable Map<String, Map<String, String>> custom) {
        this.factors = factors == null || factors.length == 0 ? null : factors.clone();
        this.permission = permission == null || permission.isBlank() ? null : permission.trim();
        this.quests = quests == null || quests.length == 0 ? null : quests.clone();
        this.custom = custom == null || custom.isEmpty() ? null : Map.copyOf(custom);
    }

    @Nonnull
    public static GateClause of(@Nullable FactorCondition[] factors, @Nullable String permission,
                                @Nullable String[] quests, @Nullable Map<String, Map<String, String>> custom) {
        return new GateClause(factors, permission, quests, custom);
    }

    @Nullable public FactorCondition[] getFactors() { return factors; }
    @Nullable public String getPermission() { return permission; }
    @Nullable public String[] getQuests() { return quests; }
    @Nullable public Map<String, Map<String, String>> getCustom() { return custom; }

    @Nonnull public FactorCondition[] factorsOrEmpty() { return factors == null ? new FactorCondition[0] : factors; }
    @Nonnull public String[] questsOrEmpty() { return quests == null ? new String[0] : quests; }
    @Nonnull public Map<String, Map<String, String>> customOrEmpty() { return custom == null ? Map.of() : custom; }

    /** Whether the clause's own leaves hold no condition. */
    public boolean isEmpty() {
        if (permission != null) return false;
        for (FactorCondition f : factorsOrEmpty()) if (f != null && !f.isBlank()) return false;
        for (String q : questsOrEmpty()) if (q != null && !q.isBlank()) return false;
        return customOrEmpty().isEmpty();
    }

    @Override
    public String toString() {
        return "GateClause{factors=" + Arrays.toString(factors) + ", permission=" + permission
                + ", quests=" + Arrays.toString(quests) + ", custom=" + custom + "}";
    }
}
