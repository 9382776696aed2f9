package com.eltavan.mmoskilltree.ui.hud;

import com.eltavan.mmoskilltree.ability.input.AbilityStance;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Stance-Swap pip's icon and label key, derived from the player's stance. Hidden when not in stance mode.
 */
public record StanceBadge(boolean visible, @Nullable String iconItemId, @Nullable String labelKey) {

    /** MMO-Stance icon item. */
    public static final String MMO_STANCE_ICON = "Weapon_Staff_Mithril";

    /** Rune-Stance icon item. */
    public static final String RUNE_STANCE_ICON = "Rune_Empty";

    /**
     * Shared instance with both icon and label null. Callers must check visible() before reading
     * them.
     */
    public static final StanceBadge HIDDEN = new StanceBadge(false, null, null);

    @Nonnull
    public static StanceBadge of(@Nonnull AbilityStance stance) {
        // The rune flag is only read in stance mode. Outside stance mode the result is always
        // HIDDEN.
        if (!stance.stanceMode()) {
            return HIDDEN;
        }
        return stance.runeStance()
                ? new StanceBadge(true, RUNE_STANCE_ICON, "ability.hud.stance.runes")
                : new StanceBadge(true, MMO_STANCE_ICON, "ability.hud.stance.mmo");
    }
}
