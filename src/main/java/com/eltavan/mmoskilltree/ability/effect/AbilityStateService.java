package com.eltavan.mmoskilltree.ability.effect;

import com.eltavan.common.cast.ArmedStateStore;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holder of the shared {@link ArmedStateStore} for armed cast states, the
 * canonical slot names, and the attribution policy folded into the per-hit
 * damage payload.
 */
public final class AbilityStateService {

    /** Canonical primary-cast slot. */
    public static final String SLOT_PRIMARY = "primary";
    /** Slot of a toggled aura's armed frame. */
    public static final String SLOT_AURA = "aura";
    /** Slot of the momentum aura's armed frame. */
    public static final String SLOT_MOMENTUM = "momentum";
    /** Slot armed by dodges. */
    public static final String SLOT_DODGE = "dodge";

    /** Fallback slot when none is named. */
    public static final String DEFAULT_SLOT = SLOT_PRIMARY;

    private static final ArmedStateStore INSTANCE = new ArmedStateStore();

    private AbilityStateService() {}
    public static ArmedStateStore getInstance() { return INSTANCE; }

    // ══════════════════════════════════════════════════════════════════════
    // Attribution policy
    // ══════════════════════════════════════════════════════════════════════

    /**
     * One armed state's damage-attribution contribution: WHO earned credit
     * ({@link #xpSkills}) and WHAT outgoing effects ({@link #heldExclude})
     * count while this state is live.
     */
    public record ArmAttribution(@Nonnull List<String> xpSkills,
                                 @Nonnull List<String> heldExclude) {
        /** Neutral contribution. */
        public static final ArmAttribution EMPTY =
                new ArmAttribution(List.of(), List.of());
    }

    /**
     * Fold the given attribution contributions into one
     * {@link AbilityDamageOrigin.Payload}, stamped with the given ability id.
     * Union semantics, first-seen order; entries that are not
     * {@link ArmAttribution}s (including null) are skipped.
     */
    @Nonnull
    public static AbilityDamageOrigin.Payload foldPayload(@Nonnull List<Object> attributions,
                                                          @Nullable String abilityId) {
        LinkedHashSet<String> xpSkills = new LinkedHashSet<>();
        LinkedHashSet<String> heldExclude = new LinkedHashSet<>();
        for (Object a : attributions) {
            // The pattern match skips nulls and foreign objects, so callers may pass a mixed list
            // straight from the store.
            if (!(a instanceof ArmAttribution attr)) continue;
            // A LinkedHashSet drops duplicates while keeping first-seen order. Example: [a,b] then
            // [b,c] folds to [a,b,c].
            xpSkills.addAll(attr.xpSkills());
            heldExclude.addAll(attr.heldExclude());
        }
        // Fresh lists are handed out so the payload shares no collection with the contributions.
        return new AbilityDamageOrigin.Payload(
                new ArrayList<>(xpSkills),
                new ArrayList<>(heldExclude),
                abilityId);
    }
}
