// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.gate;

import com.eltavan.common.factor.FactorCondition;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Why a gate refused a subject: which kind of condition failed and what it named (the factor condition, the
 * permission node, the quest id or the custom gate kind). {@link #code()} is the short form
 * ({@code factor:<id>}, {@code permission:<node>}, {@code quest:<id>}, {@code custom:<kind>}, {@code any_of},
 * {@code not}).
 */
public record GateRefusal(@Nonnull Reason reason, @Nullable String ref, @Nullable FactorCondition condition) {

    public enum Reason { FACTOR, PERMISSION, QUEST, CUSTOM, ANY_OF, NOT }

    /** No ANY-OF child passed (also used when the gate could not be evaluated at all). */
    public static final GateRefusal ANY_OF = new GateRefusal(Reason.ANY_OF, null, null);
    /** A NOT child passed. */
    public static final GateRefusal NOT = new GateRefusal(Reason.NOT, null, null);

    @Nonnull
    public static GateRefusal factor(@Nonnull FactorCondition condition) {
        return new GateRefusal(Reason.FACTOR, condition.getFactor(), condition);
    }

    @Nonnull
    public static GateRefusal permission(@Nonnull String node) {
        return new GateRefusal(Reason.PERMISSION, node, null);
    }

    @Nonnull
    public static GateRefusal quest(@Nonnull String questId) {
        return new GateRefusal(Reason.QUEST, questId, null);
    }

    @Nonnull
    public static GateRefusal custom(@Nonnull String kindId) {
        return new GateRefusal(Reason.CUSTOM, kindId, null);
    }

    @Nonnull
    public String code() {
        String r = reason.name().toLowerCase(Locale.ROOT);
        return ref == null ? r : r + ":" + ref;
    }
}
