package com.eltavan.mmoskilltree.ability.cast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The post-modifier numeric view of an ability: cooldown, primary cost and
 * secondary stat costs. Negative cooldown and cost values are clamped to zero.
 */
public final class EffectiveAbility {

    public final long cooldownMs;
    public final int costAmount;
    @Nonnull
    public final List<SecondaryCost> secondaryCosts;

    /**
     * @param cooldownMs     modifier-resolved cooldown duration
     * @param costAmount     modifier-resolved primary cost
     * @param secondaryCosts secondary stat costs
     */
    public EffectiveAbility(long cooldownMs, int costAmount, @Nonnull List<SecondaryCost> secondaryCosts) {
        // Negative inputs clamp to zero; for example, a cooldown of -500 becomes 0 and a cost of
        // -3 becomes 0.
        this.cooldownMs = Math.max(0L, cooldownMs);
        this.costAmount = Math.max(0, costAmount);
        // The list is wrapped read-only but not copied, so it must not be changed after it is
        // passed in.
        this.secondaryCosts = Collections.unmodifiableList(secondaryCosts);
    }

    /**
     * The spec's own cooldown and cost with no modifiers applied and no
     * secondary costs.
     */
    @Nonnull
    public static EffectiveAbility passthrough(@Nonnull AbilitySpec spec) {
        return new EffectiveAbility(spec.cooldownMs(), spec.costAmount(), Collections.emptyList());
    }

    public long cooldownMs() { return cooldownMs; }

    public int costAmount() { return costAmount; }

    @Nonnull
    public List<SecondaryCost> secondaryCosts() { return secondaryCosts; }

    /**
     * A secondary stat cost: {@code amount} drawn from the {@code stat} resource.
     * {@code stat} is stored uppercased.
     */
    public static final class SecondaryCost {
        @Nonnull
        public final String stat; // uppercased
        public final int amount;

        public SecondaryCost(@Nonnull String stat, int amount) {
            // Locale.ROOT keeps the uppercasing independent of the default locale
            // (e.g. Turkish maps "i" to a dotted capital I).
            this.stat = stat.toUpperCase(Locale.ROOT);
            // A negative secondary amount becomes 0, so a refund never takes a resource away.
            this.amount = Math.max(0, amount);
        }
    }
}
