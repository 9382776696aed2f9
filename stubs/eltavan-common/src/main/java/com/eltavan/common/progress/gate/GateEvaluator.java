// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.gate;

import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Evaluates a {@link GateSpec} for a subject. The leaves of a clause are all required; then every ALL-OF child
 * must pass, at least one ANY-OF child must pass, and no NOT child may pass. Factor conditions are read through
 * the host's factor reader (a value, or null when the factor cannot be read, which fails the condition);
 * quests must be completed; permissions are asked of the subject's player; custom kinds go to the
 * {@link GateKindRegistry}.
 */
public final class GateEvaluator {

    /** Reads one factor for a subject: the value, or null when unreadable. */
    @FunctionalInterface
    public interface FactorReader {
        @Nullable
        Double read(@Nonnull Subject subject, @Nonnull String factorId, @Nullable String param);
    }

    private final FactorReader factors;
    private final BiPredicate<Subject, String> questCompleted;
    private final GateKindRegistry kinds;

    public GateEvaluator(@Nonnull FactorReader factors, @Nonnull BiPredicate<Subject, String> questCompleted,
                         @Nonnull GateKindRegistry kinds) {
        this.factors = factors;
        this.questCompleted = questCompleted;
        this.kinds = kinds;
    }

    public boolean passes(@Nonnull Subject subject, @Nullable GateSpec spec) {
        return firstRefusal(subject, spec) == null;
    }

    /** The first failing condition's code ({@link GateRefusal#code()}), or null when the gate passes. */
    @Nullable
    public String firstFailure(@Nonnull Subject subject, @Nullable GateSpec spec) {
        GateRefusal r = firstRefusal(subject, spec);
        return r == null ? null : r.code();
    }

    @Nullable
    public GateRefusal firstRefusal(@Nonnull Subject subject, @Nullable GateSpec spec) {
        List<GateRefusal> all = evaluate(subject, spec, true);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every failing condition, in gate order; empty when the gate passes. */
    @Nonnull
    public List<GateRefusal> allRefusals(@Nonnull Subject subject, @Nullable GateSpec spec) {
        return evaluate(subject, spec, false);
    }

    private List<GateRefusal> evaluate(Subject subject, @Nullable GateSpec spec, boolean firstOnly) {
        List<GateRefusal> out = new ArrayList<>();
        if (spec == null || spec.isEmpty()) return out;
        clauseRefusals(subject, spec, out, firstOnly);
        if (firstOnly && !out.isEmpty()) return out;
        for (GateClause c : spec.allOfOrEmpty()) {
            if (c == null) continue;
            clauseRefusals(subject, c, out, firstOnly);
            if (firstOnly && !out.isEmpty()) return out;
        }
        GateClause[] anyOf = spec.anyOfOrEmpty();
        if (anyOf.length > 0) {
            boolean one = false;
            for (GateClause c : anyOf) {
                if (c != null && clausePasses(subject, c)) {
                    one = true;
                    break;
                }
            }
            if (!one) {
                out.add(GateRefusal.ANY_OF);
                if (firstOnly) return out;
            }
        }
        for (GateClause c : spec.notOrEmpty()) {
            if (c != null && !c.isEmpty() && clausePasses(subject, c)) {
                out.add(GateRefusal.NOT);
                break;
            }
        }
        return out;
    }

    public boolean clausePasses(@Nonnull Subject subject, @Nonnull GateClause clause) {
        List<GateRefusal> out = new ArrayList<>();
        clauseRefusals(subject, clause, out, true);
        return out.isEmpty();
    }

    private void clauseRefusals(Subject subject, GateClause clause, List<GateRefusal> out, boolean firstOnly) {
        for (FactorCondition c : clause.factorsOrEmpty()) {
            if (c == null || c.isBlank()) continue;
            if (!conditionHolds(c, factors.read(subject, c.getFactor(), c.getParam()))) {
                out.add(GateRefusal.factor(c));
                if (firstOnly) return;
            }
        }
        String node = clause.getPermission();
        if (node != null && !hasPermission(subject, node)) {
            out.add(GateRefusal.permission(node));
            if (firstOnly) return;
        }
        for (String q : clause.questsOrEmpty()) {
            if (q == null || q.isBlank()) continue;
            if (!questCompleted.test(subject, q.trim())) {
                out.add(GateRefusal.quest(q.trim()));
                if (firstOnly) return;
            }
        }
        for (Map.Entry<String, Map<String, String>> e : clause.customOrEmpty().entrySet()) {
            if (!kinds.test(e.getKey(), subject, e.getValue())) {
                out.add(GateRefusal.custom(e.getKey()));
                if (firstOnly) return;
            }
        }
    }

    /**
     * A condition with Min and/or Max holds when the value lies in that range; one with neither holds when the
     * value is positive (a flag factor). An unreadable factor never holds.
     */
    public static boolean conditionHolds(@Nonnull FactorCondition c, @Nullable Double value) {
        if (value == null || value.isNaN()) return false;
        Double min = c.getMin();
        Double max = c.getMax();
        if (min == null && max == null) return value > 0.0;
        return (min == null || value >= min) && (max == null || value <= max);
    }

    private static boolean hasPermission(Subject subject, String node) {
        PlayerRef ref = subject.playerRef();
        return ref != null && ref.hasPermission(node);
    }
}
