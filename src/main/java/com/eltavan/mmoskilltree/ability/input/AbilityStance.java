package com.eltavan.mmoskilltree.ability.input;

import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The two ability-stance facts the input rules depend on, lifted into a value so the rules are pure
 * functions of it instead of re-reading two {@code SkillComponent} flags at every call site.
 */
public record AbilityStance(boolean stanceMode, boolean runeStance) {

    /** The resting state: stance mode off, rune stance off. */
    public static final AbilityStance OFF = new AbilityStance(false, false);

    /** True only while stance mode is on and rune stance is not engaged on top of it. */
    public boolean stanceKeysLive() {
        // Rune stance layered on stance mode silences the stance keys without leaving stance mode.
        return stanceMode && !runeStance;
    }

    /** True iff stance mode is on and {@code trigger} is {@link TriggerKey#ABILITY_4}. */
    public boolean togglesOn(@Nullable TriggerKey trigger) {
        // Ability4 toggles stance only while stance mode is on; a null trigger never toggles.
        return stanceMode && TriggerKey.ABILITY_4.equals(trigger);
    }

    /** The {@code null}-safe extraction — an absent component reads as {@link #OFF}. */
    @Nonnull
    public static AbilityStance of(@Nullable SkillComponent skills) {
        // A null component reads as OFF, so callers need no null check of their own.
        if (skills == null) return OFF;
        return new AbilityStance(skills.isAbilityStanceMode(), skills.isAbilityRuneStance());
    }
}
