package com.eltavan.mmoskilltree.ability.input;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Which input keys the rebind menu offers the player, given whether their ability stance is open.
 *
 * <p>Stance keys are offered only in stance mode; {@link TriggerKey#ABILITY_4} is withheld while
 * stance mode is on.</p>
 */
public final class InputChoice {

    /** Translation keys for a refused choice. */
    public static final String STANCE_KEY_REFUSAL = "ability.input_stance_key";
    public static final String SWITCH_KEY_REFUSAL = "ability.input_is_switch";

    private InputChoice() {}

    /** True iff {@code key} is a choice the menu may show in the given mode. */
    public static boolean offered(@Nonnull TriggerKey key, @Nonnull AbilityStance stance) {
        // A stance key outside stance mode is refused with STANCE_KEY_REFUSAL by refusalKey.
        if (key.isStanceKey()) return stance.stanceMode(); // stance keys only while stance mode is on
        // Ability4 is withheld in stance mode because KeyOwnership claims it then regardless;
        // refusalKey reports SWITCH_KEY_REFUSAL.
        return !stance.stanceMode() || !TriggerKey.ABILITY_4.equals(key);
    }

    /** The keys the menu lists, in {@link TriggerKey#allInputs()} order, without the unoffered ones. */
    @Nonnull
    public static List<TriggerKey> pickerInputs(@Nonnull AbilityStance stance) {
        List<TriggerKey> offered = new ArrayList<>();
        for (TriggerKey key : TriggerKey.allInputs()) {
            if (offered(key, stance)) offered.add(key);
        }
        return offered;
    }

    /** The translation key a rejected choice should show, or {@code null} if the choice is offered. */
    @Nullable
    public static String refusalKey(@Nonnull TriggerKey key, @Nonnull AbilityStance stance) {
        if (offered(key, stance)) return null;
        return key.isStanceKey() ? STANCE_KEY_REFUSAL : SWITCH_KEY_REFUSAL;
    }
}
