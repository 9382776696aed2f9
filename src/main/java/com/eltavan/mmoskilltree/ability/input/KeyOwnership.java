package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.protocol.InteractionType;

import java.util.Collection;
import java.util.EnumSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Which inputs this plugin casts off, and therefore which it claims ahead of the held item
 * ({@link AbilityInputOverrides}).
 */
public final class KeyOwnership {

    private KeyOwnership() {}

    /**
     * The interaction types to claim.
     *
     * @param boundInputs each <b>bound</b> slot's current input; an unbound slot owns no key
     * @param creative    withhold the {@code Pick} claim so it stays with the held item in creative
     */
    @Nonnull
    public static EnumSet<InteractionType> claims(@Nonnull Collection<TriggerKey> boundInputs,
                                                  @Nonnull AbilityStance stance,
                                                  boolean creative) {
        EnumSet<InteractionType> wanted = EnumSet.noneOf(InteractionType.class);
        for (TriggerKey input : boundInputs) {
            if (!casts(input, stance)) continue;
            // In creative a bound Pick is skipped, leaving Pick with the held item.
            if (creative && input.interactionType() == InteractionType.Pick) continue;
            wanted.add(input.interactionType());
        }
        // While stance mode is on, Ability4 is always claimed.
        if (stance.stanceMode()) wanted.add(InteractionType.Ability4);
        return wanted;
    }

    /** True iff pressing {@code input} casts this plugin's ability: any non-stance key, or a stance key while stance keys are live. */
    public static boolean casts(@Nullable TriggerKey input, @Nonnull AbilityStance stance) {
        // Example: a stance key under stanceMode=true, runeStance=true does not cast, so its input
        // is not claimed.
        return input != null && (!input.isStanceKey() || stance.stanceKeysLive());
    }
}
