package com.eltavan.mmoskilltree.ability.modifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display-only explanation of how one parameter's final value was assembled,
 * decomposed into per-{@link ModifierSource category} total deltas.
 */
public record ParamBreakdown(
        double base,
        double total,
        @Nonnull List<CategoryTerm> terms,
        @Nullable ModifierSource overriddenBy) {

    public ParamBreakdown {
        // The list is copied so later changes to the caller's list do not show through; a null
        // terms list throws here.
        terms = terms.isEmpty() ? List.of() : Collections.unmodifiableList(new ArrayList<>(terms));
    }

    /** An unmodified value: base == total, no terms, not overridden. */
    @Nonnull
    public static ParamBreakdown plain(double base) {
        return new ParamBreakdown(base, base, List.of(), null);
    }

    public boolean isPlain() {
        return terms.isEmpty();
    }

    public boolean overridden() {
        return overriddenBy != null;
    }

    /**
     * Rounded form: every number rounded to {@code decimals} (clamped to
     * [0,6]); terms that round to zero are dropped, and the rounding residual
     * between total and base plus terms is absorbed into the largest-magnitude
     * kept term (or added as a term for the largest original source if none
     * were kept).
     */
    @Nonnull
    public ParamBreakdown snapped(int decimals) {
        // decimals is clamped to [0,6], so -2 rounds to integers and 9 rounds to 6 places.
        final int d = Math.max(0, Math.min(6, decimals));
        final double scale = Math.pow(10.0, d);
        final double b = round(base, scale);
        final double t = round(total, scale);
        final List<CategoryTerm> out = new ArrayList<>(terms.size());
        CategoryTerm largest = null;
        double largestMag = -1.0;
        for (CategoryTerm term : terms) {
            final double v = round(term.delta(), scale);
            if (v != 0.0) out.add(new CategoryTerm(term.source(), v));
            // largest is picked from the unrounded deltas, including those that round away, so a
            // fallback term still has a source when out ends up empty. On ties, the later term
            // wins through >=.
            if (Math.abs(term.delta()) >= largestMag) {
                largestMag = Math.abs(term.delta());
                largest = term;
            }
        }
        // Example with 0 decimals: base 10, total 12.9 rounds to 13; terms 1.4 and 1.4 round to 1
        // and 1. The residual 13-10-2 = 1 goes to the last largest kept term, giving 2, so the
        // terms still add up to total minus base.
        final double residual = round(t - b - sumOf(out), scale);
        if (residual != 0.0) {
            final int idx = indexOfLargest(out);
            if (idx >= 0) {
                final CategoryTerm host = out.get(idx);
                final double merged = round(host.delta() + residual, scale);
                // A host term that merges to zero is removed instead of being shown as a zero
                // delta.
                if (merged == 0.0) out.remove(idx);
                else out.set(idx, new CategoryTerm(host.source(), merged));
            } else if (largest != null) {
                out.add(new CategoryTerm(largest.source(), residual));
            }
        }
        return new ParamBreakdown(b, t, out, overriddenBy);
    }

    private static double sumOf(@Nonnull List<CategoryTerm> terms) {
        double sum = 0.0;
        for (CategoryTerm term : terms) sum += term.delta();
        return sum;
    }

    private static int indexOfLargest(@Nonnull List<CategoryTerm> terms) {
        int idx = -1;
        double mag = -1.0;
        for (int i = 0; i < terms.size(); i++) {
            final double m = Math.abs(terms.get(i).delta());
            if (m >= mag) {
                mag = m;
                idx = i;
            }
        }
        return idx;
    }

    private static double round(double v, double scale) {
        // This uses Math.round, so halves round toward positive infinity: -2.5 becomes -2.
        return Math.round(v * scale) / scale;
    }

    /** One source category's net effect on the value. */
    public record CategoryTerm(@Nonnull ModifierSource source, double delta) {}
}
