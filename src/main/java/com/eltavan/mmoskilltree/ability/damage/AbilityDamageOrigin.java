package com.eltavan.mmoskilltree.ability.damage;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thread-local carrier that attaches ability metadata ({@link Payload}) to damage fired on the
 * current thread while an ability runs, so downstream damage handling can read it via
 * {@link #current()} without a parameter on every damage entry point.
 */
public final class AbilityDamageOrigin {

    /**
     * Sentinel value used inside {@link Payload#heldExclude()} to request exclusion of all held-item
     * skills.
     */
    public static final String HELD_WEAPON_TOKEN = "$HELD";

    /**
     * @param xpSkills        per-hit XP skill override; empty means "no override".
     * @param heldExclude     held-item skills to omit from the held-item XP fan-out (may contain
     *                        {@link #HELD_WEAPON_TOKEN}).
     * @param abilityId       ability the hit belongs to, or {@code null} for hits outside an ability.
     * @param canCrit         whether this ability's hits may roll a crit.
     * @param armorPenetration slice (0..1) of this hit that ignores the target's damage reduction;
     *                        0 adds nothing. */
    public record Payload(@Nonnull List<String> xpSkills,
                          @Nonnull List<String> heldExclude,
                          @Nullable String abilityId,
                          boolean canCrit,
                          double armorPenetration) {
        /** Convenience constructor: crit allowed, no armor penetration. */
        public Payload(@Nonnull List<String> xpSkills, @Nonnull List<String> heldExclude, @Nullable String abilityId) {
            // Existing three-argument callers keep crit enabled and add no armor penetration.
            this(xpSkills, heldExclude, abilityId, true, 0.0);
        }
    }

    /** The current ability-driven damage metadata, or null when none is set. */
    private static final ThreadLocal<Payload> CURRENT = new ThreadLocal<>();

    private AbilityDamageOrigin() {}

    /**
     * Run {@code body} with {@code payload} as the current metadata, restoring the prior state
     * (usually null) on exit. Nestable: an inner call sees its own payload, then the outer payload
     * is restored.
     *
     * @param payload the metadata to install (or null to clear)
     * @param body    the damage-firing call to run inside the scope
     */
    public static void runAs(@Nullable Payload payload, @Nonnull Runnable body) {
        // The prior payload is captured before overwriting so nested runAs calls can restore the
        // outer scope.
        Payload prior = CURRENT.get();
        CURRENT.set(payload);
        try {
            body.run();
        } finally {
            // When nothing was set before, the entry is removed rather than set to null, so no
            // ThreadLocal slot lingers on pooled threads.
            if (prior == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(prior);
            }
        }
    }

    /** Returns the current ability-damage payload, or null when none is set. */
    @Nullable
    public static Payload current() {
        return CURRENT.get();
    }

    /**
     * Sets {@code payload} as the current metadata ONLY if none is already set on this thread.
     *
     * @param payload the metadata to install, or null (no-op)
     */
    public static void setIfAbsent(@Nullable Payload payload) {
        // An existing payload, for example one installed by an enclosing runAs, is never
        // overwritten by this call.
        if (payload != null && CURRENT.get() == null) {
            CURRENT.set(payload);
        }
    }

    /**
     * Clears the thread-local so a stale value cannot attach metadata to a later hit on this
     * thread. Pair with {@link #setIfAbsent} when not using the scoped {@link #runAs}.
     */
    public static void clear() {
        // Removes unconditionally, including a payload an enclosing runAs installed; that runAs
        // still restores its prior value on exit.
        CURRENT.remove();
    }
}
