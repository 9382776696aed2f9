package com.eltavan.mmoskilltree.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An ordered factor breakdown of how one XP award was computed. The factors multiply symbolically to
 * {@code asked -> granted}; a trailing {@link #FACTOR_RESIDUAL} factor closes the product so it
 * reconstructs {@link #getGranted()}.
 *
 * <p>This type is pure data. Its only arithmetic is {@link #withResidual} (derives the
 * {@link #FACTOR_RESIDUAL} closure) and {@link #visibleFactors} (builds and filters a display list),
 * and neither rounds. Display formatting is the renderer's job; this class only offers
 * {@link #factor(String)} lookup and the granted number.
 */
public final class XpAwardBreakdown {

    /** Class factor id. */
    public static final String FACTOR_CLASS = "class";
    /** World factor id. */
    public static final String FACTOR_WORLD = "world";
    /** Bonus factor id. */
    public static final String FACTOR_BONUS = "bonus";
    /** Boost factor id. */
    public static final String FACTOR_BOOST = "boost";
    /** Rested factor id. */
    public static final String FACTOR_RESTED = "rested";
    /** Closing factor that reconciles the product of the other factors with the granted amount. */
    public static final String FACTOR_RESIDUAL = "residual";

    /** Canonical order of the named factors (the residual is always appended last). */
    public static final List<String> ORDERED_FACTOR_IDS =
            List.of(FACTOR_CLASS, FACTOR_WORLD, FACTOR_BONUS, FACTOR_BOOST, FACTOR_RESTED);

    @Nonnull private final String skillId;
    private final double asked;
    private final long granted;
    @Nonnull private final List<Factor> factors;

    /**
     * @param factors the factors in application order; stored as given (use {@link #of} to have the
     *                {@link #FACTOR_RESIDUAL} closure appended).
     */
    public XpAwardBreakdown(@Nonnull String skillId, double asked, long granted,
                            @Nonnull List<Factor> factors) {
        this.skillId = skillId;
        this.asked = asked;
        this.granted = granted;
        // List.copyOf makes the stored list immutable and rejects null elements, so getFactors can
        // hand it out directly; later edits to the caller's list are not seen.
        this.factors = List.copyOf(factors);
    }

    /**
     * Builds a breakdown whose factors are {@code factorsBeforeResidual} with the {@link #FACTOR_RESIDUAL}
     * closure appended, so the factor product reconstructs {@code granted}.
     */
    @Nonnull
    public static XpAwardBreakdown of(@Nonnull String skillId, double asked, long granted,
                                      @Nonnull List<Factor> factorsBeforeResidual) {
        return new XpAwardBreakdown(skillId, asked, granted, withResidual(asked, granted, factorsBeforeResidual));
    }

    @Nonnull public String getSkillId() { return skillId; }
    public double getAsked() { return asked; }
    public long getGranted() { return granted; }
    /** The factors in multiply order. */
    @Nonnull public List<Factor> getFactors() { return factors; }

    /** The multiplier for a factor by id, or {@code 1.0} if that factor did not apply this award. */
    public double factor(@Nonnull String factorId) {
        for (Factor f : factors) {
            // The first match wins, so a duplicated id reports only its earliest multiplier.
            if (f.getId().equals(factorId)) return f.getMultiplier();
        }
        return 1.0;
    }

    /**
     * Closes the breakdown: appends a {@link #FACTOR_RESIDUAL} factor (the ratio {@code granted /
     * (asked * Πfactors)}, unrounded) so the product reconstructs {@code granted} within fp.
     * Handles {@code asked == 0} / a zero factor.
     */
    @Nonnull
    public static List<Factor> withResidual(double asked, long granted, @Nonnull List<Factor> factors) {
        double product = 1.0;
        for (Factor f : factors) product *= f.getMultiplier();
        double denom = asked * product;
        // A zero denominator would make the division NaN or infinite; use a fixed residual instead.
        double residual;
        if (denom != 0.0) {
            // Unrounded ratio: asked 10, factors 1.5 and 2.0, granted 31 gives 31 / 30 ≈ 1.0333,
            // so the full product is 10 × 1.5 × 2.0 × 1.0333 ≈ 31.
            residual = granted / denom;
        } else {
            // Nothing multiplied by zero can reach a nonzero grant, so 0.0 stands in here; a zero
            // grant from a zero base needs no correction, so it gets the neutral 1.0.
            residual = (granted == 0L) ? 1.0 : 0.0;
        }
        List<Factor> closed = new ArrayList<>(factors);
        closed.add(new Factor(FACTOR_RESIDUAL, residual));
        return closed;
    }

    /**
     * Whether a factor is neutral at 2-decimal percent precision, i.e. {@code round(m * 100) == 100}.
     * Non-positive multipliers are never neutral.
     */
    public static boolean isNeutral(double multiplier) {
        // Rounds to whole percent, so 0.995 up to just under 1.005 count as neutral; 0.994 (99%)
        // and 1.006 (101%) stay visible.
        return Math.round(multiplier * 100.0) == 100L;
    }

    /**
     * Builds the display-ready factor list from averaged factor values: every id in
     * {@link #ORDERED_FACTOR_IDS} (missing ones default to {@code 1.0}), closed with {@link #withResidual},
     * then with every {@link #isNeutral neutral} factor dropped.
     */
    @Nonnull
    public static List<Factor> visibleFactors(double asked, long granted,
                                              @Nonnull Map<String, Double> factorAverages) {
        List<Factor> named = new ArrayList<>(ORDERED_FACTOR_IDS.size());
        for (String id : ORDERED_FACTOR_IDS) {
            // Ids missing from the map become 1.0, which leaves the product unchanged and is later
            // dropped as neutral; keys outside the ordered ids are ignored.
            named.add(new Factor(id, factorAverages.getOrDefault(id, 1.0)));
        }
        List<Factor> visible = new ArrayList<>();
        // The residual is computed over all named factors before any are filtered out, so hiding
        // neutral ones does not change it.
        for (Factor f : withResidual(asked, granted, named)) {
            if (!isNeutral(f.getMultiplier())) {
                visible.add(f);
            }
        }
        return visible;
    }

    @Override
    public String toString() {
        return "XpAwardBreakdown{skillId=" + skillId + ", asked=" + asked + ", granted=" + granted
                + ", factors=" + factors + "}";
    }

    public static final class Factor {
        @Nonnull private final String id;
        private final double multiplier;

        public Factor(@Nonnull String id, double multiplier) {
            this.id = id;
            this.multiplier = multiplier;
        }

        @Nonnull public String getId() { return id; }
        public double getMultiplier() { return multiplier; }

        @Override
        public String toString() { return id + "=" + multiplier; }
    }
}
