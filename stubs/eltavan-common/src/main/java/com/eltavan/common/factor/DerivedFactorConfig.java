// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Factors defined as a formula over other factors. Each definition is contributed to {@link FactorContributions}
 * under its id, read against a registry that holds every contributed factor.
 */
public final class DerivedFactorConfig {

    private static final DerivedFactorConfig INSTANCE = new DerivedFactorConfig();

    private final Map<String, FactorFormula> derived = new LinkedHashMap<>();

    private DerivedFactorConfig() {}

    @Nonnull
    public static DerivedFactorConfig getInstance() {
        return INSTANCE;
    }

    /** Defines (or redefines) a derived factor. */
    public synchronized void define(@Nonnull String id, @Nonnull String owner, @Nonnull FactorFormula formula) {
        derived.put(id, formula);
        FactorRegistry reader = new FactorRegistry("derived:" + id);
        FactorContributions.register(id, owner, ctx -> formula.evaluate(reader, ctx));
    }

    /** Findings for derived factors that read an unknown factor or themselves. */
    @Nonnull
    public synchronized List<Finding> audit(@Nonnull Predicate<String> isRegistered) {
        List<Finding> out = new ArrayList<>();
        for (Map.Entry<String, FactorFormula> e : derived.entrySet()) {
            if (e.getValue().isEmpty()) {
                out.add(Finding.warning("factor", "DERIVED_EMPTY", "derived factor '" + e.getKey()
                        + "' has no Base and no Terms", e.getKey()));
            }
            for (String id : e.getValue().factorIds()) {
                if (id.equalsIgnoreCase(e.getKey())) {
                    out.add(Finding.error("factor", "DERIVED_SELF", "derived factor '" + e.getKey()
                            + "' reads itself", e.getKey()));
                } else if (!isRegistered.test(id)) {
                    out.add(Finding.error("factor", "DERIVED_UNKNOWN_FACTOR", "derived factor '" + e.getKey()
                            + "' reads unknown factor '" + id + "'", e.getKey()));
                }
            }
        }
        return out;
    }
}
