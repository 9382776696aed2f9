// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.gate;

import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorContributions;
import com.eltavan.common.factor.FactorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lifts the content-level switches out of a {@code Requires} gate: feature flags (hidden, not merely locked, while
 * the feature is off) and mod-presence conditions ({@value #MOD_INSTALLED}, content that only exists with a mod).
 * Only the gate's own leaves and its ALL-OF children can be lifted; such a condition under ANY-OF or NOT stays in
 * the gate and is reported through {@code warn}.
 */
public final class FeatureLift {

    public static final String MOD_INSTALLED = "hytale:mod_installed";

    /** One lifted condition. {@code present} is whether a mod-presence condition's mod is installed (true otherwise). */
    public record Lifted(@Nonnull String factorId, @Nonnull String featureId, boolean isModPresence, boolean present) {
    }

    /** The gate without the lifted conditions, the lifted feature ids and every lifted condition. */
    public record Result(@Nonnull GateSpec requires, @Nonnull List<String> features, @Nonnull List<Lifted> lifted) {
    }

    private FeatureLift() {}

    /**
     * @param factorId the feature factor to lift; null lifts every factor whose id ends in {@code :feature}
     * @param contentId the content the gate belongs to, named in warnings
     */
    @Nonnull
    public static Result lift(@Nullable GateSpec requires, @Nullable String factorId, @Nonnull String contentId,
                              @Nonnull Consumer<String> warn) {
        if (requires == null || requires.isEmpty()) return new Result(GateSpec.OPEN, List.of(), List.of());
        List<Lifted> lifted = new ArrayList<>();
        FactorCondition[] own = keep(requires.factorsOrEmpty(), factorId, lifted);
        GateClause[] allOf = requires.getAllOf() == null ? null : new GateClause[requires.getAllOf().length];
        for (int i = 0; allOf != null && i < allOf.length; i++) {
            GateClause c = requires.getAllOf()[i];
            allOf[i] = c == null ? null : GateClause.of(keep(c.factorsOrEmpty(), factorId, lifted), c.getPermission(),
                    c.getQuests(), c.getCustom());
        }
        for (GateClause[] group : new GateClause[][]{requires.getAnyOf(), requires.getNot()}) {
            if (group == null) continue;
            for (GateClause c : group) {
                if (c == null) continue;
                for (FactorCondition f : c.factorsOrEmpty()) {
                    if (f != null && !f.isBlank() && liftable(f.getFactor(), factorId)) {
                        warn.accept("content '" + contentId + "' names " + f.getFactor() + " '" + f.getParam()
                                + "' under AnyOf/Not, where it cannot switch the content off; it is kept as a gate");
                    }
                }
            }
        }
        List<String> features = new ArrayList<>();
        for (Lifted l : lifted) {
            if (!l.isModPresence() && !features.contains(l.featureId())) features.add(l.featureId());
        }
        GateSpec rest = GateSpec.of(own, requires.getPermission(), requires.getQuests(), requires.getCustom(), allOf,
                requires.getAnyOf(), requires.getNot());
        return new Result(rest, List.copyOf(features), List.copyOf(lifted));
    }

    private static boolean liftable(@Nullable String id, @Nullable String factorId) {
        if (id == null) return false;
        if (MOD_INSTALLED.equalsIgnoreCase(id)) return true;
        return factorId == null ? id.toLowerCase(Locale.ROOT).endsWith(":feature") : factorId.equalsIgnoreCase(id);
    }

    @Nullable
    private static FactorCondition[] keep(@Nonnull FactorCondition[] in, @Nullable String factorId, List<Lifted> lifted) {
        List<FactorCondition> kept = new ArrayList<>();
        for (FactorCondition f : in) {
            if (f == null || f.isBlank()) continue;
            String param = f.getParam();
            if (!liftable(f.getFactor(), factorId) || param == null || param.isBlank()) {
                kept.add(f);
                continue;
            }
            boolean mod = MOD_INSTALLED.equalsIgnoreCase(f.getFactor());
            lifted.add(new Lifted(f.getFactor(), param.trim(), mod, !mod || modInstalled(param.trim())));
        }
        return kept.isEmpty() ? null : kept.toArray(new FactorCondition[0]);
    }

    private static boolean modInstalled(@Nonnull String modId) {
        FactorProvider provider = FactorContributions.provider(MOD_INSTALLED);
        if (provider == null) return false;
        Double v = provider.resolve(FactorContext.builder().param(modId).build());
        return v != null && v > 0.0;
    }
}
