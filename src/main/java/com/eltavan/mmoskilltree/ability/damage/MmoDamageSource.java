package com.eltavan.mmoskilltree.ability.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tagged {@link Damage.EntitySource} for damage the MMO system itself inflicts.
 * The origin is attached as a {@link Policy} so the damage pipeline can branch on it:
 * <ul>
 *   <li>{@linkplain #isSuppressed} damage skips the damage-proc dispatch.</li>
 *   <li>{@linkplain #gearEnhancementEnabled} tells whether the gear-enhancement fold applies.</li>
 * </ul>
 * New flags extend {@link Policy}.
 *
 * <p>Subclass {@link DotDamageSource} for ability DoT ticks.</p>
 */
public class MmoDamageSource extends Damage.EntitySource {

    /**
     * Immutable behavior policy for damage the MMO system inflicts.
     *
     * @param allowProcs      true to permit the damage-proc dispatch; false suppresses it
     * @param gearEnhancement false to bypass the gear-enhancement fold
     */
    public record Policy(boolean allowProcs, boolean gearEnhancement) {

        /** Full behavior: procs on, gear enhancement on. */
        public static final Policy FULL = new Policy(true, true);

        /** Deterministic damage: no procs, gear enhancement on. */
        public static final Policy DETERMINISTIC_ONLY = new Policy(false, true);

        /** Whether procs are suppressed for this policy (a null policy = not tagged = full). */
        public static boolean suppresses(@Nullable Policy policy) {
            // Untagged damage (null policy) is never suppressed; only an explicit allowProcs false
            // suppresses.
            return policy != null && !policy.allowProcs();
        }

        /** Whether the gear-enhancement fold is enabled for this policy (null => enabled). */
        public static boolean enhancementEnabled(@Nullable Policy policy) {
            // Untagged damage keeps gear enhancement; only an explicit false disables it.
            return policy == null || policy.gearEnhancement();
        }
    }

    /** The damage's behavior policy. */
    @Nonnull
    private final Policy policy;

    public MmoDamageSource(@Nonnull Ref<EntityStore> sourceRef, @Nonnull Policy policy) {
        super(sourceRef);
        this.policy = policy;
    }

    /** The behavior policy this damage carries. */
    @Nonnull
    public Policy policy() {
        return policy;
    }

    /** Policy of a damage source if it is an MMO-tagged source, else null. */
    @Nullable
    public static Policy policyOf(@Nullable Damage.Source source) {
        // DotDamageSource is a subclass, so its policy is found here too.
        return source instanceof MmoDamageSource mds ? mds.policy : null;
    }

    /**
     * Whether damage-proc dispatch is suppressed for this MMO source. A null
     * source / non-MMO source is not suppressed.
     */
    public static boolean isSuppressed(@Nullable Damage.Source source) {
        return Policy.suppresses(policyOf(source));
    }

    /** True for a DoT-typed damage source that is not MMO-tagged. */
    public static boolean isNativeDotTick(@Nullable Damage.Source source) {
        // MMO-tagged DoT ticks are excluded, so this only matches DoT damage from outside the MMO
        // system.
        return source != null
                && !(source instanceof MmoDamageSource)
                && source.getSourceType() == DamageSourceType.DoT;
    }

    /**
     * Whether the gear-enhancement fold applies to this source, per its policy. A null /
     * non-MMO source counts as enabled.
     */
    public static boolean gearEnhancementEnabled(@Nullable Damage.Source source) {
        return Policy.enhancementEnabled(policyOf(source));
    }
}
